/*
 * Recognises &[...] report tags and extracts them from cell text, keeping each tag's &[ and ]
 * wrappers in the result.
 */
package com.calmeto.g3.utils.report.tag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ReportTag {

    /**
     * Content may be word characters, dots, commas, single quotes, parentheses or CJK ideographs
     * from U+4E00 to U+9FA5; spaces are not allowed.
     */
    public static final String REPORT_TAG_PATTERN = "^\\&\\[[\\w\\.,'()\u4e00-\u9fa5]+\\]$";

    public static boolean isReportTag(String tag) {
        return Pattern.matches(REPORT_TAG_PATTERN, tag);
    }

    public static String geTagContent(String tag) {
        // Strips the first two characters and the last one, so &[user.name] gives user.name.
        return tag.substring(2, tag.length() - 1);
    }

    public static List<String> getAllExpression(String content) {

        int startIndex = 0;

        int endIndex = 0;

        List<String> tags = new ArrayList<String>();
        while (true) {
            // Scanning resumes at the last tag's ']', or just after an '&' that starts no tag.
            startIndex = content.indexOf("&", endIndex);
            if (startIndex == -1) {
                break;
            }

            endIndex = content.indexOf("]", startIndex);
            if (endIndex == -1) {
                break;
            }

            String tag = content.substring(startIndex, endIndex + 1);

            // In "a &x &[name]" the first candidate runs from the first & to the ], which fails,
            // so scanning restarts after that & and then finds &[name].
            if (ReportTag.isReportTag(tag)) {
                tags.add(tag);
            } else {
                endIndex = startIndex + 1;
            }
        }

        return tags;
    }

}
