/*
 * Holds the data from one ad's VAST: its id, media files, tracking events, impression, error and
 * click URLs, its click-through and duration. Values from several wrappers can be added into the
 * same response; the wrapper URLs already followed are kept so that a chain can be checked for
 * repeats. Durations are turned into milliseconds by toMillis, which the tracker also uses for
 * progress offsets. The list getters return the lists themselves, not copies.
 */
package pelvarix;

import java.util.ArrayList;
import java.util.List;

/** One ad's VAST, merged across the wrappers that lead to it. */
public class AdResponse {

    /**
     * Keeps the attributes as the strings they arrived in; width and height are not parsed into
     * numbers.
     */
    public static class MediaFile {
        private final String delivery;
        private final String width;
        private final String height;
        private final String url;

        MediaFile(String delivery, String width, String height, String url) {
            this.delivery = delivery;
            this.width = width;
            this.height = height;
            this.url = url;
        }

        public String getDelivery() {
            return delivery;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The offset is kept as a raw string and is parsed later by VideoStatusTracker.offsetMillis,
     * either as a VAST time or as a percentage.
     */
    public static class Tracking {
        private final String event;
        private final String offset;
        private final String url;

        Tracking(String event, String offset, String url) {
            this.event = event;
            this.offset = offset;
            this.url = url;
        }

        public String getEvent() {
            return event;
        }

        public String getOffset() {
            return offset;
        }

        public String getUrl() {
            return url;
        }
    }

    private String id = null;
    private String adTagUri = null;
    private String clickThrough = null;
    /**
     * Milliseconds, never negative, because setDuration clamps it.
     */
    private int duration = 0;
    private final List<MediaFile> mediaFiles = new ArrayList<>();
    private final List<Tracking> trackings = new ArrayList<>();
    private final List<String> impressions = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> clickTrackings = new ArrayList<>();
    /**
     * The wrapper URLs already followed, in the order they were added.
     */
    private final List<String> wrapperUrls = new ArrayList<>();

    /** Milliseconds of a VAST time, HH:MM:SS or HH:MM:SS.mmm; -1 when it is not one. */
    static int toMillis(String time) {
        // For example, "00:00:15.5" gives 15.5 * 1000 = 15500 and "01:02:03" gives 3723000. Null,
        // or a string without exactly three parts, gives -1.
        String[] parts = time == null ? new String[0] : time.split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            // Math.round gives a long, which is then cast back to int.
            return (int) Math.round((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2])) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addMediaFile(String delivery, String width, String height, String url) {
        mediaFiles.add(new MediaFile(delivery, width, height, url));
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /** The first progressive media file, else the first one. */
    public MediaFile getMediaFile() {
        for (MediaFile mediaFile : mediaFiles) {
            // The match is exact and case-sensitive.
            if ("progressive".equals(mediaFile.getDelivery())) {
                return mediaFile;
            }
        }
        // Null when there are no media files at all.
        return mediaFiles.isEmpty() ? null : mediaFiles.get(0);
    }

    public void addTracking(String event, String offset, String url) {
        trackings.add(new Tracking(event, offset, url));
    }

    public List<Tracking> getTrackings() {
        return trackings;
    }

    public void addImpression(String url) {
        impressions.add(url);
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public void addError(String url) {
        errors.add(url);
    }

    public List<String> getErrors() {
        return errors;
    }

    public void addClickTracking(String url) {
        clickTrackings.add(url);
    }

    public List<String> getClickTrackings() {
        return clickTrackings;
    }

    public void setClickThrough(String url) {
        clickThrough = url;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setDuration(String time) {
        // An invalid time turns into 0 rather than -1.
        duration = Math.max(toMillis(time), 0);
    }

    /** The VAST duration in milliseconds, 0 when none was given. */
    public int getDuration() {
        return duration;
    }

    /**
     * Each call overwrites the value, so getWrapperUrl reports the last wrapper set.
     */
    public void setAdTagUri(String uri) {
        adTagUri = uri;
    }

    /** The VASTAdTagURI of the last wrapper parsed into this response. */
    public String getWrapperUrl() {
        return adTagUri;
    }

    public void addWrapperUrl(String url) {
        wrapperUrls.add(url);
    }

    /**
     * A linear search with string equality over the URLs added.
     */
    public boolean isWrapperVisited(String url) {
        return wrapperUrls.contains(url);
    }

    public int getWrapperCount() {
        return wrapperUrls.size();
    }
}
