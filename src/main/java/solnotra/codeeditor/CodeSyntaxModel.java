/*
 * Splits a source string into consecutive styled spans, using configurable keywords, comment
 * markers, quote delimiters and variable delimiters. tokenize scans left to right and tries block
 * comments, line comments, quotes, variables and words in that order, falling back to a single
 * character. Each match moves the index past the text it used. add merges neighbouring runs of
 * equal style, so the result never holds two adjacent spans with the same style. The setters
 * replace configuration that every later tokenize call reads.
 */
package solnotra.codeeditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CodeSyntaxModel {
    public enum Style {
        NORMAL,
        COMMENT,
        STRING,
        KEYWORD,
        FUNCTION,
        VARIABLE,
        BOOLEAN,
        TYPE,
        SPECIAL
    }

    /**
     * Holds only a length and a style, so a span's start offset is the sum of the lengths of the
     * spans before it.
     */
    public static final class Span {
        private final int length;
        private final Style style;

        Span(int length, Style style) {
            this.length = length;
            this.style = style;
        }

        public int getLength() {
            return length;
        }

        public Style getStyle() {
            return style;
        }
    }

    /**
     * Words match exactly and are case-sensitive; adding a word again replaces its style.
     */
    private final Map<String, Style> keywords = new LinkedHashMap<>();
    private final List<String> lineCommentMarkers = new ArrayList<>();
    private String blockCommentStart = "";
    private String blockCommentEnd = "";
    /**
     * Each character in this string opens a string that the same character closes.
     */
    private String quoteDelimiters = "\"'";
    private String variableDelimiters = "$";

    public void clearKeywords() {
        keywords.clear();
    }

    public void addKeyword(String word, Style style) {
        if (word != null && !word.isEmpty() && style != null) {
            keywords.put(word, style);
        }
    }

    public void addKeywords(Collection<String> words, Style style) {
        if (words == null) {
            return;
        }
        for (String word : words) {
            addKeyword(word, style);
        }
    }

    /**
     * Replaces all existing markers and skips null or empty ones. The order matters because
     * lineCommentAt returns the first marker that matches.
     */
    public void setLineCommentMarkers(String... markers) {
        lineCommentMarkers.clear();
        if (markers == null) {
            return;
        }
        for (String marker : markers) {
            if (marker != null && !marker.isEmpty()) {
                lineCommentMarkers.add(marker);
            }
        }
    }

    /**
     * An empty start turns block comments off. With an empty end, indexOf returns its search
     * start, so the comment covers only the start marker.
     */
    public void setBlockCommentMarkers(String start, String end) {
        blockCommentStart = start == null ? "" : start;
        blockCommentEnd = end == null ? "" : end;
    }

    public void setQuoteDelimiters(String delimiters) {
        quoteDelimiters = delimiters == null ? "" : delimiters;
    }

    public void setVariableDelimiters(String delimiters) {
        variableDelimiters = delimiters == null ? "" : delimiters;
    }

    public List<Span> tokenize(String source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<Span> spans = new ArrayList<>();
        int index = 0;
        while (index < source.length()) {
            if (!blockCommentStart.isEmpty() && source.startsWith(blockCommentStart, index)) {
                int end = source.indexOf(blockCommentEnd, index + blockCommentStart.length());
                end = end < 0 ? source.length() : end + blockCommentEnd.length();
                add(spans, end - index, Style.COMMENT);
                index = end;
                continue;
            }

            String marker = lineCommentAt(source, index);
            if (marker != null) {
                // The comment stops before the newline, so the newline falls through to the
                // single-character path as NORMAL.
                int end = source.indexOf('\n', index);
                end = end < 0 ? source.length() : end;
                add(spans, end - index, Style.COMMENT);
                index = end;
                continue;
            }

            char character = source.charAt(index);
            if (quoteDelimiters.indexOf(character) >= 0) {
                int end = quotedEnd(source, index, character);
                add(spans, end - index, Style.STRING);
                index = end;
                continue;
            }

            // A delimiter counts only when a letter or underscore follows it; "$1" leaves "$" as a
            // single character.
            if (variableDelimiters.indexOf(character) >= 0
                    && index + 1 < source.length()
                    && isWordStart(source.charAt(index + 1))) {
                int end = wordEnd(source, index + 1);
                add(spans, end - index, Style.VARIABLE);
                index = end;
                continue;
            }

            if (isWordStart(character)) {
                int end = wordEnd(source, index);
                String word = source.substring(index, end);
                Style style = keywords.get(word);
                // A configured keyword style wins. Only words without one get BOOLEAN for true,
                // false or null in any case.
                if (style == null && ("true".equalsIgnoreCase(word)
                        || "false".equalsIgnoreCase(word)
                        || "null".equalsIgnoreCase(word))) {
                    style = Style.BOOLEAN;
                }
                add(spans, end - index, style == null ? Style.NORMAL : style);
                index = end;
                continue;
            }

            // Anything left, such as digits, spaces and punctuation, is consumed one character at
            // a time.
            add(spans, 1, "@#".indexOf(character) >= 0 ? Style.SPECIAL : Style.NORMAL);
            index++;
        }

        return spans;
    }

    private String lineCommentAt(String source, int index) {
        for (String marker : lineCommentMarkers) {
            if (source.startsWith(marker, index)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * A backslash skips itself and the next character, and the closing quote is included. For "ab\
     * (length 4), the index goes 1, 2, 3, then jumps to 5, and Math.min clamps it to 4.
     */
    private static int quotedEnd(String source, int start, char quote) {
        int index = start + 1;
        while (index < source.length()) {
            if (source.charAt(index) == '\\') {
                index += 2;
                continue;
            }
            if (source.charAt(index++) == quote) {
                break;
            }
        }
        return Math.min(index, source.length());
    }

    private static boolean isWordStart(char character) {
        return Character.isLetter(character) || character == '_';
    }

    private static boolean isWordPart(char character) {
        return Character.isLetterOrDigit(character) || character == '_';
    }

    private static int wordEnd(String source, int start) {
        int index = start;
        while (index < source.length() && isWordPart(source.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Zero lengths are dropped. Equal styles merge: "a b" with no keywords yields one NORMAL span
     * of length 3 rather than three spans.
     */
    private static void add(List<Span> spans, int length, Style style) {
        if (length <= 0) {
            return;
        }
        if (!spans.isEmpty() && spans.get(spans.size() - 1).style == style) {
            Span previous = spans.remove(spans.size() - 1);
            spans.add(new Span(previous.length + length, style));
        } else {
            spans.add(new Span(length, style));
        }
    }
}
