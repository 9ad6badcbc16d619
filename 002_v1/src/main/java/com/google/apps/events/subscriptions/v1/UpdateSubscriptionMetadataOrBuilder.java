/*
 * View type for the update-metadata message; it adds no accessors beyond MessageOrBuilder.
 */
package com.google.apps.events.subscriptions.v1;

import com.google.protobuf.MessageOrBuilder;

public interface UpdateSubscriptionMetadataOrBuilder extends
    MessageOrBuilder {
}
