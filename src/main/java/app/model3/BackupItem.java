/*
 * Plain mutable model for one backup entry: top-level name, size, date, time and file type, plus a
 * nested Info (flags, meta, dimensions) and a nested Detail. Nothing is validated and every field
 * starts at its Java default, so the nested objects are null until set. Dates are not stored as
 * Date values. getDate and Meta.getModifiedDate parse the stored text through Iso8601Utils on each
 * call, so a setter change shows up on the next read.
 */
package app.model3;

import java.util.Date;

import parsing.Iso8601Utils;

public class BackupItem {

    /**
     * Both nested objects stay null until their setters run, so callers of getInfo or getDetail
     * must handle null.
     */
    private Info info;
    private Detail detail;

    private String name;
    private int size;
    /**
     * Kept as raw text; getDate derives the Date from it rather than holding a second copy that
     * could drift.
     */
    private String dateText;
    private String timeText;
    private String fileType;

    public Info getInfo() {
        return info;
    }

    public Detail getDetail() {
        return detail;
    }

    public String getDateText() {
        return dateText;
    }

    /**
     * Goes through getDateText and caches nothing; Iso8601Utils decides what null or malformed
     * text yields.
     */
    public Date getDate() {
        return Iso8601Utils.parseIso8601(getDateText());
    };

    public String getTimeText() {
        return timeText;
    }

    public String getFileType() {
        return fileType;
    }

    public String getName() {
        return name;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static class Info {

        private Flags flags;
        private Meta meta;

        public Flags getFlags() { return flags; }

        public void setFlags(Flags flags) { this.flags = flags; }

        public Meta getMeta() {
            return meta;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }

        /**
         * Only enabled can be read back through this class; count and position are written through
         * setters alone.
         */
        public static class Flags {

            private int count;
            private int position;
            private boolean enabled;

            public boolean isEnabled() {
                return enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public void setPosition(int position) {
                this.position = position;
            }

            public void setCount(int count) {
                this.count = count;
            }
        }

        /**
         * Belongs to Info like flags and meta, even though it is declared after the Flags class;
         * there is no getter for it here.
         */
        private Dimensions dimensions;

        public void setDimensions(Dimensions dimensions) {
            this.dimensions = dimensions;
        }

        public static class Dimensions {

            private int width;
            private int height;

            public void setWidth(int width) {
                this.width = width;
            }

            public void setHeight(int height) {
                this.height = height;
            }
        }

        public static class Meta {

            private String path;
            private String name;
            private int kind;
            private String mimeType;

            /**
             * Returns the value after Iso8601Utils.normalizeZuluSuffix, so this can differ from
             * what setPath stored.
             */
            public String getPath() {
                return Iso8601Utils.normalizeZuluSuffix(path);
            }

            /**
             * Builds on getPath, so the normalized text, not the raw field, is what gets parsed as
             * an ISO 8601 date.
             */
            public Date getModifiedDate() {
                return Iso8601Utils.parseIso8601(getPath());
            }

            public void setMimeType(String mimeType) {
                this.mimeType = mimeType;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public void setName(String name) {
                this.name = name;
            }



            public void setKind(int kind) {
                this.kind = kind;
            }
        }
    }

    public static class Detail {

        private int id;
        private String title;
        /**
         * length is a long, unlike the int size on the outer item, so values past
         * Integer.MAX_VALUE fit here.
         */
        private long length;
        private String author;
        private String path;
        private boolean selected;

        public String getTitle() {
            return title;
        }

        public int getId() {
            return id;
        }

        public long getLength() {
            return length;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLength(long length) {
            this.length = length;
        }
    }
}
