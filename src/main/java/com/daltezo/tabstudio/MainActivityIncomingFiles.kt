/*
 * Prepares an incoming file URI, passing a check that throws once the given scope is cancelled.
 */
package com.daltezo.tabstudio

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal fun MainActivity.prepareIncomingFile(scope: CoroutineScope, uri: Uri) =
    incomingFiles.prepare(uri) { scope.ensureActive() }
