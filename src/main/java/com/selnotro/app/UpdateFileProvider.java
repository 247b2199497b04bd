/*
 * A `FileProvider` subclass that adds nothing of its own.
 */
package com.selnotro.app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
