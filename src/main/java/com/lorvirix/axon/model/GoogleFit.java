package com.lorvirix.axon.model;

import java.io.Serializable;

/**
 * Google Fit models of the study
 */
public class GoogleFit {

    /**
     * One Google Fit permission a study step asks for (an entry of c_google_fit_permissions)
     */
    public static class MDPermission implements Serializable {

        private final String identifier;
        private final String type;
        private final String subType;
        private final Number readWrite;
        private final Number order;
        private final boolean includeHistorical;

        /**
         * @param identifier        _id of the entry
         * @param type              c_type
         * @param subType           c_sub_type, the health data type asked for
         * @param readWrite         c_read_write_type: 1 read, 2 write, 3 read and write
         * @param order             c_order
         * @param includeHistorical c_include_historical: data from before the grant is uploaded too
         */
        public MDPermission(String identifier, String type, String subType, Number readWrite, Number order,
                            boolean includeHistorical) {
            this.identifier = identifier;
            this.type = type;
            this.subType = subType;
            this.readWrite = readWrite;
            this.order = order;
            this.includeHistorical = includeHistorical;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getType() {
            return type;
        }

        public String getSubType() {
            return subType;
        }

        /**
         * @return the access code as an int (1 read, 2 write, 3 read and write)
         */
        public int getReadWrite() {
            return readWrite.intValue();
        }

        public Number getOrder() {
            return order;
        }

        public boolean includeHistorical() {
            return includeHistorical;
        }
    }
}
