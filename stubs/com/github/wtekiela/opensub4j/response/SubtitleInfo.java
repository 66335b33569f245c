// Stand-in for opensub4j's SubtitleInfo: the getters that fastjson2 reads when SubtitleDownloadActivity
// serializes the list (fileName, language, zipDownloadLink, format, subtitleSize, subtitleRating, downloadsNo).
package com.github.wtekiela.opensub4j.response;

import java.util.Map;

public class SubtitleInfo {

    private final String fileName;
    private final String language;
    private final String zipDownloadLink;
    private final String format;
    private final int subtitleSize;
    private final double subtitleRating;
    private final int downloadsNo;

    /** Maps one struct of the SearchSubtitles data array (OpenSubtitles sends numbers as strings). */
    public SubtitleInfo(Map<?, ?> row) {
        fileName = (String) row.get("SubFileName");
        language = (String) row.get("SubLanguageID");
        zipDownloadLink = (String) row.get("ZipDownloadLink");
        format = (String) row.get("SubFormat");
        subtitleSize = (int) number(row, "SubSize");
        subtitleRating = number(row, "SubRating");
        downloadsNo = (int) number(row, "SubDownloadsCnt");
    }

    private static double number(Map<?, ?> row, String key) {
        Object value = row.get(key);
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

    public String getFileName() {
        return fileName;
    }

    public String getLanguage() {
        return language;
    }

    public String getZipDownloadLink() {
        return zipDownloadLink;
    }

    public String getFormat() {
        return format;
    }

    public int getSubtitleSize() {
        return subtitleSize;
    }

    public double getSubtitleRating() {
        return subtitleRating;
    }

    public int getDownloadsNo() {
        return downloadsNo;
    }
}
