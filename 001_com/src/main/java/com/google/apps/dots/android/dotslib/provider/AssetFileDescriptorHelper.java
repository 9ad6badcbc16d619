package com.google.apps.dots.android.dotslib.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProvider.PipeDataWriter;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to efficiently create AssetFileDescriptors that don't do blocking operations during
 * creation.
 */
public class AssetFileDescriptorHelper {

  private static final Logd LOGD = Logd.get(AssetFileDescriptorHelper.class);

  public interface AssetFileDescriptorProvider {
    AssetFileDescriptor get() throws FileNotFoundException;
  }

  /**
   * Builds on {@link ContentProvider#openPipeHelper} to provide a way to create
   * {@link AssetFileDescriptor} instances that won't perform any blocking I/O operations at
   * creation time.
   *
   * @param uri The URI whose file is to be opened.
   * @param contentProvider The content provider creating the asset file.
   * @param assetFileDescriptorProvider A non-blocking provider for providing AssetFileDescriptor
   *        instances.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static AssetFileDescriptor getNonBlockingAssetFileDescriptor(Uri uri, ContentProvider contentProvider,
      final AssetFileDescriptorProvider assetFileDescriptorProvider) throws FileNotFoundException {
    // openPipeHelper needs API 11, so older devices call the provider directly, and any blocking
    // I/O it does happens on the caller's thread.
    if (Build.VERSION.SDK_INT < 11) {  //for lower sdks, there is no alternative pipe helper function
      return assetFileDescriptorProvider.get();
    }

    // The data is copied into the pipe on a background thread, so creating the descriptor
    // does not block.
    ParcelFileDescriptor parcel = contentProvider.openPipeHelper(uri, null, null, null,
        new PipeDataWriter<Void>() {

          @Override
          public void writeDataToPipe(ParcelFileDescriptor outputFd, Uri pipeUri,
              String mimeType, Bundle opts, Void args) {
            try {
              // This runs on the pipe's writer thread, so a slow provider such as a download
              // delays only the reader, not the call that created the descriptor.
              AssetFileDescriptor sourceAfd = assetFileDescriptorProvider.get();
              // A null descriptor writes nothing; the reader sees an empty stream rather than an
              // error.
              if (sourceAfd != null) {
                try {
                  InputStream sourceStream = sourceAfd.createInputStream();
                  FileOutputStream outputStream = new FileOutputStream(outputFd.getFileDescriptor());
                  ByteStreams.copy(sourceStream, outputStream);
                } finally {
                  sourceAfd.close();
                }
              }
            } catch (FileNotFoundException e) {
              // Expected when there is no such file
              LOGD.w("File not found at uri: " + pipeUri);
            } catch (IOException e) {
              // Not much we can do about this
              LOGD.w("Unable to write to data pipe for uri: " + pipeUri);
            }
          }
        });
    // The length is unknown because data is streamed into the pipe; readers must read until end of
    // stream.
    return new AssetFileDescriptor(parcel, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }
}
