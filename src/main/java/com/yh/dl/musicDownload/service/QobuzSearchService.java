package com.yh.dl.musicDownload.service;

import com.yh.dl.musicDownload.model.SearchDTO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QobuzSearchService {
    static final String BASE_URL = System.getenv().getOrDefault("QOBUZ_BASE_URL", "https://www.qobuz.com");
    private static final String ALBUM_CARD_SELECTOR = "div.ReleaseCard";
    private static final String ALBUM_TITLE_LINK_SELECTOR = "a.ReleaseCardInfosTitle";
    private static final String COVER_IMAGE_SELECTOR = "img.CoverModel";
    private static final String INFO_TEXT_SELECTOR = ".CoverModelDataDefault.ReleaseCardActionsText";
    static final Pattern TRACK_COUNT_PATTERN = Pattern.compile("(\\d+)\\s*(?:piste|pistes|track|tracks)", Pattern.CASE_INSENSITIVE);

    private static final DateTimeFormatter[] DATE_FORMATTERS;

    static {
        // Tried in this order for each date string. The first successful parse wins.
        DATE_FORMATTERS = new DateTimeFormatter[]{
                DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH),   // short month name, e.g. "20 déc. 2024"
                DateTimeFormatter.ofPattern("d MMM. yyyy", Locale.FRENCH),  // short month name followed by a dot
                DateTimeFormatter.ofPattern("d LLLL yyyy", Locale.FRENCH),  // full month name
        };
    }


    /**
     * Searches for albums on Qobuz based on a query and region code,
     * returning a list of SearchDTO objects.
     *
     * @param query The search query string.
     * @param regionCode The region code (e.g., "fr-fr", "us-en").
     * @param platformName The platform name, expected to be "Qobuz".
     * @return A list of SearchDTO objects representing the search results.
     * @throws IOException If an error occurs during HTTP request.
     * @throws IllegalArgumentException If query or regionCode is null or empty.
     */
    public static List<SearchDTO> searchAlbums(String query, String regionCode, String platformName) throws IOException {
        // platformName is only checked when query or regionCode is null or empty. It only decides
        // which message the exception carries.
        if (query == null || query.isEmpty() || regionCode == null || regionCode.isEmpty()) {
            if (platformName != null && platformName.equalsIgnoreCase("Qobuz")) {
                throw new IllegalArgumentException("Query and Region Code cannot be null or empty.");
            }
            throw new IllegalArgumentException("Platform must be 'Qobuz'. Current value: " + platformName);
        }

        String url = buildSearchUrl(query, regionCode);
        String htmlContent = fetchHtmlContent(url, regionCode);

        // An empty page yields an empty list rather than an exception.
        if (htmlContent != null && !htmlContent.isEmpty()) {
            return parseHtmlToSearchDTOs(htmlContent, regionCode);
        } else {
            System.err.println("Failed to fetch HTML content from: " + url);
            return new ArrayList<>();
        }
    }

    private static String buildSearchUrl(String query, String regionCode) {
        String encodedQuery;
        try {
            // Form encoding turns a space into "+" and a literal "+" into "%2B". So the replace
            // below only touches spaces. Example: "daft punk" becomes "daft%20punk".
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Replace + with %20 for space characters in URLs
        encodedQuery = encodedQuery.replace("+", "%20");
        return BASE_URL + "/" + regionCode + "/search/albums/" + encodedQuery;
    }

    private static String fetchHtmlContent(String url, String regionCode) throws IOException {
        // The language is the part after the first "-". "us-en" gives "en", so the header becomes
        // "en;q=0.9,en;q=0.8".
        String languageCode = regionCode.substring(regionCode.indexOf('-') + 1); // e.g., "fr" from "fr-fr", "en" from "us-en"

        try {
            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
                    .header("Accept-Language", languageCode + ";q=0.9,en;q=0.8") // Dynamic language
                    .header("Accept-Encoding", "gzip, deflate") // the encodings jsoup decodes
                    .header("Connection", "keep-alive")
                    .header("Upgrade-Insecure-Requests", "1")
                    .header("Referer", BASE_URL + "/" + regionCode + "/") // Dynamic referer
                    .timeout(10000)
                    .get();
            return doc.html();
        } catch (IOException e) {
            System.err.println("Error fetching URL: " + url + ", Error: " + e.getMessage());
            // The failure is logged and then rethrown, so callers still receive the IOException.
            throw e;
        }
    }

    /**
     * Parses the HTML content to extract album information into a list of SearchDTO objects.
     * @param htmlContent The HTML content to parse.
     * @param regionCode The region code, used for building the artist link selector.
     * @return A list of SearchDTO objects.
     */
    private static List<SearchDTO> parseHtmlToSearchDTOs(String htmlContent, String regionCode) {
        List<SearchDTO> albums = new ArrayList<>();
        Document doc = Jsoup.parse(htmlContent);
        Elements albumCards = doc.select(ALBUM_CARD_SELECTOR);

        // Only artist links under the same region prefix match. For "fr-fr" that is href starting
        // with "/fr-fr/interpreter".
        String artistLinkSelector = "a[href^='/" + regionCode + "/interpreter']"; // Selector for artist link
        
        for (Element card : albumCards) {
            SearchDTO album = new SearchDTO(); // Create a new SearchDTO for each album

            // Album name and URL
            Element titleLink = card.selectFirst(ALBUM_TITLE_LINK_SELECTOR);
            if (titleLink != null) {
                album.setName(titleLink.text());
                String href = titleLink.attr("href");
                // href is expected to be site-relative, for example "/fr-fr/album/...". It is
                // prefixed with BASE_URL as is.
                album.setAlbumUrl(BASE_URL + href); // Set full URL
            }

            // Artist
            Element artistLink = card.selectFirst(artistLinkSelector);
            if (artistLink != null) {
                album.setArtist(artistLink.text());
            }

            // Cover image URL
            Element coverImg = card.selectFirst(COVER_IMAGE_SELECTOR);
            if (coverImg != null) {
                // attr returns an empty string when the attribute is absent, hence the isEmpty
                // check rather than a null check.
                String imageUrl = coverImg.attr("data-src"); // Prioritize data-src
                if (imageUrl.isEmpty()) {
                    imageUrl = coverImg.attr("src"); // Fallback to src
                }
                album.setCoverUrl(imageUrl); // Set cover URL
            }

            // Track count and release date
            Elements infoElements = card.select(INFO_TEXT_SELECTOR);
            for(Element infoElement : infoElements) {
                String text = infoElement.text().trim();
                Matcher trackMatcher = TRACK_COUNT_PATTERN.matcher(text);

                if(trackMatcher.find()) {
                    // group(0) keeps the unit word, not just the number. Because "piste" is listed
                    // before "pistes", "12 pistes" yields "12 piste"; "12 tracks" likewise yields
                    // "12 track".
                    album.setTrackCount(trackMatcher.group(0)); // Set track count as String
                } else {
                    // Any info text that is not a track count is tried as a date. A later match on
                    // the same card overwrites an earlier one.
                    LocalDate parsedDate = parseFrenchDate(text);
                    if (parsedDate != null) {
                        // Full date as yyyy-MM-dd
                        album.setReleaseDate(parsedDate.toString()); // Set full release date string

                        // Also extract year and set to releaseYear
                        album.setReleaseYear(String.valueOf(parsedDate.getYear()));
                    }
                }
            }

            // Format
            Element hiResIcon = card.selectFirst("svg[class*='ReleaseCardQualityIcon'] title");
            // A card without a quality icon is reported as "Standard". A title containing "hi-res"
            // or "24-bit" in any case is normalised to "Hi-Res 24-Bit".
            if (hiResIcon != null) {
                String titleText = hiResIcon.text();
                // Simplified format detection for SearchDTO
                if (titleText.toLowerCase().contains("hi-res") || titleText.toLowerCase().contains("24-bit")) {
                    album.setFormat("Hi-Res 24-Bit");
                } else {
                    album.setFormat(titleText); // Store the raw title if not Hi-Res
                }
            } else {
                album.setFormat("Standard"); // Default format
            }
            
            // Extract ID from album URL
            if (album.getAlbumUrl() != null) {
                String url = album.getAlbumUrl();
                String[] parts = url.split("/");
                // Assuming album ID is the last part of the URL
                if (parts.length > 0) {
                    String lastPart = parts[parts.length - 1];
                    // Example: ".../album/name/0123" gives the ID "0123".
                    if (!lastPart.isEmpty() && !lastPart.equals("-")) {
                        album.setId(lastPart);
                    } else if (parts.length > 1) {
                         // Fallback if last part is empty or just a dash (e.g., URL ending with /)
                        String secondLastPart = parts[parts.length - 2];
                        if (!secondLastPart.isEmpty() && secondLastPart.startsWith("0")) { // Check for ID-like string
                             album.setId(secondLastPart);
                        } else {
                            album.setId(lastPart); // Default to last part if no better guess
                        }
                    } else {
                        album.setId(lastPart); // Fallback
                    }
                }
            }


            albums.add(album); // Add the populated SearchDTO to the list
        }

        return albums;
    }


    /**
     * Returns null when no formatter yields a date. Callers then leave releaseDate and releaseYear
     * unset.
     */
    private static LocalDate parseFrenchDate(String dateString) {
        // Full and abbreviated French month names
        String[] frenchMonths = {"janvier", "f\u00e9vrier", "mars", "avril", "mai", "juin",
                "juillet", "ao\u00fbt", "septembre", "octobre", "novembre", "d\u00e9cembre"};
        String[] frenchMonthShorts = {"janv.", "f\u00e9vr.", "mars", "avr.", "mai", "juin",
                "juil.", "ao\u00fbt", "sept.", "oct.", "nov.", "d\u00e9c."};

        // Lower-casing lets a capitalised month such as "Déc." match the lower-case tables.
        String input = dateString.trim().toLowerCase();
        // Any parse or number exception below ends the attempt with this formatter, including the
        // numeric fallback. So the fallback only runs when no month name matched, or when the text
        // did not split into three parts.
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                // Full month names
                for (int i = 0; i < frenchMonths.length; i++) {
                    String month = frenchMonths[i];
                    if (input.contains(month)) {
                        // The numeric replacement is only used to check that the text has three
                        // space-separated parts. The month name itself is what gets parsed.
                        String normalizedInput = input.replace(month, String.format("%02d", i + 1));
                        String[] parts = normalizedInput.split("\\s+"); // day, month, year

                        if (parts.length == 3) {
                            String day = parts[0];
                            String year = parts[2];

                            // Parsed with the month name, not the month number
                            String recombined = String.format("%s %s %s", day, month, year);
                            // The formatters match month names in French, whatever the JVM's locale.
                            return LocalDate.parse(recombined, formatter);
                        }
                    }
                }

                // Abbreviated month names
                for (int i = 0; i < frenchMonthShorts.length; i++) {
                    String monthShort = frenchMonthShorts[i];
                    if (input.contains(monthShort)) {
                        // Example: "20 déc. 2024" matches "déc." and is parsed again as "20 déc.
                        // 2024" with this formatter.
                        String normalizedInput = input.replace(monthShort, String.format("%02d", i + 1));
                        String[] parts = normalizedInput.split("\\s+");

                        if (parts.length == 3) {
                            String day = parts[0];
                            String year = parts[2];
                            String recombined = String.format("%s %s %s", day, monthShort, year);
                            return LocalDate.parse(recombined, formatter);
                        }
                    }
                }
                
                // Fallback: replace month names with numbers and parse as "d MM yyyy"
                String normalizedForParsing = input;
                for (int i = 0; i < frenchMonths.length; i++) {
                    normalizedForParsing = normalizedForParsing.replace(frenchMonths[i], String.format("%02d", i + 1));
                }
                for (int i = 0; i < frenchMonthShorts.length; i++) {
                    normalizedForParsing = normalizedForParsing.replace(frenchMonthShorts[i], String.format("%02d", i + 1));
                }

                String[] normParts = normalizedForParsing.split("\\s+");
                if (normParts.length == 3) {
                    String day = normParts[0];
                    String monthNumStr = normParts[1].replace(".", ""); // Remove any remaining dot
                    String year = normParts[2];

                    // Make sure the month has two digits
                    String paddedMonth = String.format("%02d", Integer.parseInt(monthNumStr));

                    String standardFormat = String.format("%s %s %s", day, paddedMonth, year);
                    DateTimeFormatter numericFormatter = DateTimeFormatter.ofPattern("d MM yyyy");
                    return LocalDate.parse(standardFormat, numericFormatter);
                }
            } catch (DateTimeParseException | NumberFormatException e) {
                // Ignore and try next format
            }
        }

        return null; // Return null if parsing fails
    }

    /**
     * Runs a live search against the site and prints one line per result.
     */
    public static void main(String[] args) {
        String query = "jay";
        String regionCode = "fr-fr"; // Example: Test with French region
        String platformName = "Qobuz";

        try {
            List<SearchDTO> results = searchAlbums(query, regionCode, platformName);

            System.out.println("Search Results for '" + query + "' on platform '" + platformName + "' in region '" + regionCode + "':");
            System.out.println("Found " + results.size() + " albums:");

            for (SearchDTO album : results) {
                System.out.println("ID: " + album.getId() +
                                 ", Name: " + album.getName() +
                                 ", Artist: " + album.getArtist() +
                                 ", Year: " + album.getReleaseYear() +
                                 ", Tracks: " + album.getTrackCount() +
                                 ", Format: " + album.getFormat() +
                                 ", URL: " + album.getAlbumUrl());
            }

        } catch (IOException e) {
            System.err.println("An error occurred during the search: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
