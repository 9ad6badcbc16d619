/*
 * Serves attachments and posts through async callbacks, and looks in local storage before going to
 * the network. An attachment request becomes an AttachmentTask on the disk queue. The task checks
 * the attachment store and fails fast when offline. Otherwise it queues a network-images task that
 * calls the subclass's downloadAttachment; the stream that comes back is saved into the attachment
 * store and handed to the callback. Posts come from the blob store through DotsResolverAdapter;
 * when missing, they are fetched, upserted and only then reported. Section summaries are local
 * only, and search goes straight to the client.
 */
package com.google.apps.dots.android.dotslib.store;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.provider.AttachmentStore;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncProtoData;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A Store backed by network and file caches and a local database.
 */
public class DotsStore {

    /**
     * Inner class so that it can use the store's attachmentStore and connectivityManager.
     * Subclasses only decide how to obtain the bytes, and every outcome reaches the single
     * callback given here.
     */
    public abstract class AttachmentTask extends QueueTask {
        private final DotsCallback<TransformAttachment> callback;
        private final String attachmentId;
        private final Transform transform;

        public AttachmentTask(String attachmentId, Transform transform,
                DotsCallback<TransformAttachment> callback) {
            super(DotsAsyncTask.Queue.DISK);
            this.attachmentId = attachmentId;
            this.transform = transform;
            this.callback = callback;
        }

        /**
         * Implementations deliver a stream to adapter.onSuccess, which stores it, or report errors
         * through adapter.onException, which forwards them to this task's callback.
         */
        abstract void downloadAttachment(DotsCallbackAdapter<InputStream> adapter);

        private void downloadAttachmentInternal() {
            downloadAttachment(new DotsCallbackAdapter<InputStream>(callback) {
                @Override
                public void onSuccess(InputStream inputStream) {
                    // A task cancelled while the download was in flight closes the stream and
                    // never calls the callback.
                    if (isCancelled()) {
                        Closeables.closeQuietly(inputStream);
                        return;
                    }
                    // Stays null when storing fails, so the callback's onSuccess then receives
                    // null rather than an exception.
                    TransformAttachment attachment = null;
                    try {
                        attachment = attachmentStore.storeAttachment(inputStream, /* account */ null,
                                attachmentId, transform);
                    } catch (IOException e) {
                        LOGD.w("Failed to store attachment: %s", attachmentId);
                    }  catch (OutOfMemoryError e) {
                        LOGD.w("OOM storing attachment: %s", attachmentId);
                        DotsDepend.clearCaches();
                    } finally {
                        // The stream is closed on every path, including after a successful store.
                        Closeables.closeQuietly(inputStream);
                    }
                    AttachmentTask.this.callback.onSuccess(attachment);
                }
            });
        }

        /**
         * The first lookup passes optFileOk false; the getAttachment subclass repeats it with true
         * before reporting that nothing was found.
         */
        @Override
        protected void doInBackground() {
            // Check db
            final TransformAttachment attachment = attachmentStore.getAttachment(/* account */ null,
                    attachmentId, transform, /* optFileOk */ false);
            if (attachment != null) {
                // We have it!
                callback.onSuccess(attachment);
            } else if (!connectivityManager.isConnected()) {
                LOGD.i("Did not attempt to download attachment: %s because we're offline", attachmentId);
                callback.onException(new OfflineSyncException());
            } else {
                // If not, try to download it on an appropriate network queue.
                new QueueTask(DotsAsyncTask.Queue.NETWORK_IMAGES) {
                    @Override
                    public void doInBackground() {
                        downloadAttachmentInternal();
                    }
                }.execute(asyncHelper);
            }
        }
    }

    /**
     * Forwards only onException to the wrapped callback; subclasses supply onSuccess. The wildcard
     * lets an adapter for InputStream forward errors to a callback typed for TransformAttachment.
     */
    private abstract static class DotsCallbackAdapter<T> implements DotsCallback<T> {
        private final DotsCallback<?> callback;

        DotsCallbackAdapter(DotsCallback<?> callback) {
            this.callback = callback;
        }

        @Override
        public void onException(Throwable e) {
            callback.onException(e);
        }
    }

    private static final Logd LOGD = Logd.get(DotsStore.class);

    private final DotsClient dotsClient;
    private final DotsConnectivityManager connectivityManager;
    private final AttachmentStore attachmentStore;

    public DotsStore(AttachmentStore attachmentStore, DotsClient dotsClient,
                     DotsConnectivityManager connectivityManager) {
        this.attachmentStore = attachmentStore;
        this.dotsClient = dotsClient;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Returns the attachment for an attachment id with a transform applied. Looks in the attachment
     * store first; if the attachment is not present there, fetches it from the network and stores it.
     */
    public AttachmentTask getAttachment(final String attachmentId,
                                        final Transform transform, final AsyncHelper optAsyncHelper,
                                        final DotsCallback<TransformAttachment> callback) {
        // URL ids are downloaded through the client. Other valid ids get a second attachment store
        // lookup that reports its result directly, and invalid ids are only logged.
        AttachmentTask task = new AttachmentTask(attachmentId, transform, callback) {
            @Override
            void downloadAttachment(DotsCallbackAdapter<InputStream> adapter) {
                if (AttachmentUtil.isValidAttachmentIdOrUrl(attachmentId)) {
                    if (isUrl(attachmentId)) {
                        dotsClient.asyncGetResource(attachmentId, /* gzipOk */ false, optAsyncHelper,
                                adapter);
                    } else {
                        TransformAttachment attachment = attachmentStore.getAttachment(
                                /* account */ null, attachmentId, transform, /* optFileOk */ true);
                        // Missing while connected is reported as DotsStoreException, and missing
                        // while offline as OfflineSyncException, because connectivity is read
                        // again at this point.
                        if (attachment == null) {
                            if (connectivityManager.isConnected()) {
                                callback.onException(new DotsStoreException("Attachment not found"));
                            } else {
                                callback.onException(new OfflineSyncException());
                            }
                        } else {
                            callback.onSuccess(attachment);
                        }
                    }
                } else {
                    LOGD.w("Detected invalid attachmentId: %s", attachmentId);
                }
            }
        };
        // The task starts at once and is returned, so the caller can cancel it; cancellation is
        // checked when the stream arrives.
        task.execute(optAsyncHelper);
        return task;
    }

    public AttachmentTask getExternalResource(final String url, final String attachmentId, AsyncHelper asyncHelper,
                                              final DotsCallback<TransformAttachment> callback) {
        // Downloads from url but stores under attachmentId, with a null transform.
        AttachmentTask task = new AttachmentTask(attachmentId, /* transform */ null, callback) {
            @Override
            void downloadAttachment(DotsCallbackAdapter<InputStream> adapter) {
                dotsClient.asyncGetResource(url, /* gzipOk */ false, asyncHelper, adapter);
            }
        };
        task.execute(asyncHelper);
        return task;
    }

    /**
     * Returns the postResult for a postId. Checks the dots content provider first and if not in the
     * DB, gets it from the network.
     */
    public void getPost(Context context, final String postId, final AsyncHelper asyncHelper,
                        final DotsCallback<DotsShared.PostResult> callback) {
        final DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
        // Check db
        final DotsShared.PostResult localPostResult = adapter.getPostResult(/* appId */ null, postId);
        if (localPostResult != null) {
            callback.onSuccess(localPostResult); // We have it!
        } else {
            // See if it's on the network.
            dotsClient.asyncGetPostSyncProtoData(postId, asyncHelper,
                    new DotsCallbackAdapter<SyncProtoData<DotsShared.PostResult>>(callback) {
                        @Override
                        public void onSuccess(SyncProtoData<DotsShared.PostResult> result) {
                            // The post is upserted before the callback sees it. An IOException
                            // from the upsert is reported as onException, and the proto is then
                            // not delivered.
                            try {
                                adapter.upsertPostResult(result.proto, result.data);
                                callback.onSuccess(result.proto);
                            } catch (IOException e) {
                                callback.onException(e);
                            }
                        }
                    });
        }
    }

    // **********
    // Local only
    // **********

    public List<DotsShared.PostSummary> getPostSummariesInSection(Context context, DotsShared.Section section) {
        // A null section returns an immutable empty list without touching the resolver.
        if (section == null) {
            return Collections.emptyList();
        } else {
            DotsResolverAdapter adapter = new DotsResolverAdapter(context.getContentResolver());
            return adapter.getPostSummariesInSection(section);
        }
    }

    /**
     * Returns whether the url scheme is http or https
     */
    public static boolean isUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    // ***************
    // Network backing
    // ***************

    public Future<DotsShared.PostSummaryResults> searchPosts(String query, String appFamilyId,
                                                  final AsyncHelper asyncHelper, final DotsCallback<DotsShared.PostSummaryResults> callback) {
        // Delegates to the client and returns its Future, so the caller can cancel the search.
        return dotsClient.asyncSearchPosts(query, appFamilyId, asyncHelper, callback);
    }

}
