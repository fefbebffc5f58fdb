package app.cylevel.tv;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The loaded playlist, filtered into sections, groups and pages, plus per-source favourites. */
final class PlaylistCatalog {
    static final int PAGE_SIZE = 60;

    static final class Category {
        final String name;
        final long count;

        Category(String name, long count) {
            this.name = name;
            this.count = count;
        }
    }

    static final class Page {
        final List<PlaylistParser.Entry> entries;
        final long total;
        final int index;

        Page(List<PlaylistParser.Entry> entries, long total, int index) {
            this.entries = entries;
            this.total = total;
            this.index = index;
        }
    }

    /** Immutable, so worker threads read a consistent source and list while set() swaps them. */
    private static final class Snapshot {
        final String source;
        final List<PlaylistParser.Entry> entries;

        Snapshot(String source, List<PlaylistParser.Entry> entries) {
            this.source = source;
            this.entries = entries;
        }
    }

    private final SharedPreferences prefs;
    private volatile Snapshot snapshot = new Snapshot("", Collections.emptyList());

    PlaylistCatalog(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    void set(String source, List<PlaylistParser.Entry> entries) {
        snapshot = new Snapshot(source, Collections.unmodifiableList(new ArrayList<>(entries)));
    }

    /**
     * "All" counts the non-adult matches; groups follow in order of first appearance. Favourites
     * are those of the source given to set().
     */
    List<Category> categories(String section, String query) {
        Snapshot current = snapshot;
        Map<String, Long> groups = new LinkedHashMap<>();
        long all = 0;
        for (PlaylistParser.Entry entry : matching(current.entries, section, query, current.source)) {
            groups.merge(entry.group, 1L, Long::sum);
            if (!isAdult(entry.group)) all++;
        }
        List<Category> result = new ArrayList<>();
        result.add(new Category("All", all));
        for (Map.Entry<String, Long> group : groups.entrySet()) {
            result.add(new Category(group.getKey(), group.getValue()));
        }
        return result;
    }

    Page page(String section, String group, String query, int page, String source) {
        return page(section, group, query, page, source, "default");
    }

    /**
     * Pages hold PAGE_SIZE entries; an out-of-range page is clamped to the first or last one.
     * Unknown sorts keep list order.
     */
    Page page(String section, String group, String query, int page, String source, String sort) {
        List<PlaylistParser.Entry> result = new ArrayList<>();
        for (PlaylistParser.Entry entry : matching(snapshot.entries, section, query, source)) {
            if (group.equals("All") ? !isAdult(entry.group) : group.equals(entry.group)) result.add(entry);
        }
        // List.sort is stable, so ties keep list order.
        switch (sort) {
            case "added":
                // Unknown (0) times go after all dated entries, newest first too: an M3U playlist has
                // its newest entries last.
                Collections.reverse(result);
                result.sort((a, b) -> a.added == 0 || b.added == 0
                        ? Boolean.compare(a.added == 0, b.added == 0) : Long.compare(b.added, a.added));
                break;
            case "rating":
                result.sort((a, b) -> Double.compare(b.rating, a.rating));
                break;
            case "title":
                result.sort(Comparator.comparing(entry -> entry.title, String.CASE_INSENSITIVE_ORDER));
                break;
        }
        int pages = (result.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int index = Math.max(0, Math.min(page, pages - 1));
        return new Page(new ArrayList<>(result.subList(Math.min(result.size(), index * PAGE_SIZE),
                Math.min(result.size(), (index + 1) * PAGE_SIZE))), result.size(), index);
    }

    /** First live channel with that number, null when none. */
    PlaylistParser.Entry liveByNumber(long number) {
        for (PlaylistParser.Entry entry : snapshot.entries) {
            if (entry.number == number && entry.type.equals("Live TV")) return entry;
        }
        return null;
    }

    static boolean isAdult(String group) {
        String name = group.toLowerCase(Locale.ROOT);
        return name.contains("adult") || name.contains("xxx") || name.contains("18+");
    }

    boolean saved(String source, PlaylistParser.Entry entry) {
        return favourites(source).contains(entry.url);
    }

    void favourite(String source, PlaylistParser.Entry entry) {
        // The set returned by SharedPreferences must not be modified, so edit a copy.
        Set<String> urls = new HashSet<>(favourites(source));
        if (!urls.remove(entry.url)) urls.add(entry.url);
        prefs.edit().putStringSet("favourites:" + source, urls).apply();
    }

    private Set<String> favourites(String source) {
        return prefs.getStringSet("favourites:" + source, Collections.emptySet());
    }

    /**
     * Entries of the section whose title contains the trimmed query, ignoring case. "Favourites"
     * takes the source's favourites of any type and "Search" every type.
     */
    private List<PlaylistParser.Entry> matching(List<PlaylistParser.Entry> entries, String section,
                                                String query, String source) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        Set<String> favourites = section.equals("Favourites") ? favourites(source) : null;
        List<PlaylistParser.Entry> result = new ArrayList<>();
        for (PlaylistParser.Entry entry : entries) {
            boolean inSection = favourites != null ? favourites.contains(entry.url)
                    : section.equals("Search") || section.equals(entry.type);
            if (inSection && entry.title.toLowerCase(Locale.ROOT).contains(needle)) result.add(entry);
        }
        return result;
    }
}
