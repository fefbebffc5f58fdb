package j$.util.function;

import java.util.function.Consumer;

/** Stand-in for the desugaring runtime's companion of Consumer: its default andThen. */
public final class Consumer$_CC {
    private Consumer$_CC() {
    }

    public static Consumer $default$andThen(Consumer first, Consumer then) {
        return value -> { first.accept(value); then.accept(value); };
    }
}
