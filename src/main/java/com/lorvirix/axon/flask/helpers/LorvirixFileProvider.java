package com.lorvirix.axon.flask.helpers;

import androidx.core.content.FileProvider;

/**
 * Adds no behaviour; all file sharing comes from FileProvider.
 */
public class LorvirixFileProvider extends FileProvider {
    /**
     * This class is basically to extend the file provider class.
     * This can be useful to create a different authority for this file provider.
     */
}
