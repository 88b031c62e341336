/*
 * Immutable value describing a window of a paged list: start index, page size, page number and two
 * long values, createdAt and modifiedAt. Two windows are equal only when all five fields match,
 * and hashCode hashes the same five. Equal windows therefore always share a hash, which lets the
 * type work as a map key or set element.
 */
package app.paging;

import java.util.Objects;

public class PageWindow
{

        private final int startIndex;
        private final int pageSize;
        private final int pageNumber;

        private final long createdAt;
        private final long modifiedAt;

        /**
         * No validation is done: negative or inconsistent values are stored as given.
         */
        public PageWindow(int startIndex, int pageSize, int pageNumber, long createdAt, long modifiedAt) {
                this.startIndex = startIndex;
                this.pageSize = pageSize;
                this.pageNumber = pageNumber;
                this.createdAt = createdAt;
                this.modifiedAt = modifiedAt;
        }

        public int pageNumber() {
                return pageNumber;
        }

        public long createdAt() {
                return createdAt;
        }

        public int pageSize() {
                return pageSize;
        }

        public int startIndex() {
                return startIndex;
        }

        public long modifiedAt() {
                return modifiedAt;
        }

        @Override
        public boolean equals(Object o) {
                if (o == this) {
                        return true;
                } else if ((o == null) || (getClass() != o.getClass())) {
                        return false;
                }
                PageWindow other = (PageWindow) o;
                if (startIndex != other.startIndex) {
                        return false;
                } else if (pageSize != other.pageSize) {
                        return false;
                } else if (pageNumber != other.pageNumber) {
                        return false;
                } else if (createdAt != other.createdAt) {
                        return false;
                } else if (modifiedAt != other.modifiedAt) {
                        return false;
                }
                return true;
        }

        @Override
        public int hashCode() {
                // Objects.hash boxes the five values into a new array on each call.
                return Objects.hash(startIndex, pageSize, pageNumber, createdAt, modifiedAt);
        }

}
