package org.taldaza.ext.html.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;

/** Stand-in for the maker's library class (not served anywhere): finds the keywords of a text or HTML (read with jsoup) and their weight, written from the project's callers. */
public class WebKeywordDetector {

    private static final int DEF_MIN_SIZE = 3;

    private int _min_size;

    public WebKeywordDetector() {
        _min_size = DEF_MIN_SIZE;
    }

    /** Words shorter than this are not keywords (values below 1 count as 1). */
    public void minKeywordSize(int value) {
        _min_size = Math.max(1, value);
    }

    /**
     * The keywords of a text with how many times each occurs, most frequent first: lower-case words of letters and
     * digits (not digits alone) at least minKeywordSize long. HTML is read as its visible text.
     */
    public Map<String, Integer> detect(String text) {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        if (null == text || text.isBlank()) {
            return counts;
        }
        final String plain = text.indexOf('<') >= 0 ? Jsoup.parse(text).text() : text;
        for (final String word : plain.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
            if (word.length() >= _min_size && !word.chars().allMatch(Character::isDigit)) {
                counts.merge(word, 1, Integer::sum);
            }
        }
        final List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        final Map<String, Integer> response = new LinkedHashMap<>();
        entries.forEach(e -> response.put(e.getKey(), e.getValue()));
        return response;
    }

    /** The weight of each keyword from 0 to 1: its count over the highest count, highest first. */
    public Map<String, Double> level(Map<String, Integer> keywords) {
        final Map<String, Double> response = new LinkedHashMap<>();
        if (null == keywords || keywords.isEmpty()) {
            return response;
        }
        final double max = keywords.values().stream().mapToInt(Integer::intValue).max().orElse(1);
        keywords.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .forEach(e -> response.put(e.getKey(), e.getValue() / max));
        return response;
    }
}
