package com.google.apps.events.subscriptions.v1;

import com.google.api.FieldBehaviorProto;
import com.google.api.ResourceProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DurationProto;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.TimestampProto;

public final class SubscriptionResourceProto extends GeneratedFile {
   private SubscriptionResourceProto() {}

   public static void registerAllExtensions(ExtensionRegistryLite registry) {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
      registerAllExtensions((ExtensionRegistryLite)registry);
   }

   static final Descriptors.Descriptor internal_static_google_apps_events_subscriptions_v1_Subscription_descriptor;
   static final GeneratedMessage.FieldAccessorTable internal_static_google_apps_events_subscriptions_v1_Subscription_fieldAccessorTable;
   static final Descriptors.Descriptor internal_static_google_apps_events_subscriptions_v1_PayloadOptions_descriptor;
   static final GeneratedMessage.FieldAccessorTable internal_static_google_apps_events_subscriptions_v1_PayloadOptions_fieldAccessorTable;
   static final Descriptors.Descriptor internal_static_google_apps_events_subscriptions_v1_NotificationEndpoint_descriptor;
   static final GeneratedMessage.FieldAccessorTable internal_static_google_apps_events_subscriptions_v1_NotificationEndpoint_fieldAccessorTable;
   private static Descriptors.FileDescriptor descriptor;

   public static Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
   }

   static {
      RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 33, 2, "", "SubscriptionResourceProto");
      String[] descriptorData = new String[]{"\n?google/apps/events/subscriptions/v1/subscription_resource.proto\u0012#google.apps.events.subscriptions.v1\u001a\u001fgoogle/api/field_behavior.proto\u001a\u0019google/api/resource.proto\u001a\u001egoogle/protobuf/duration.proto\u001a google/protobuf/field_mask.proto\u001a\u001fgoogle/protobuf/timestamp.proto\"\u00bf\t\n\fSubscription\u00126\n\u000bexpire_time\u0018\r \u0001(\u000b2\u001a.google.protobuf.TimestampB\u0003\u00e0A\u0007H\0\u0012-\n\u0003ttl\u0018\u000e \u0001(\u000b2\u0019.google.protobuf.DurationB\u0003\u00e0A\u0004H\0\u0012\u0017\n\u0004name\u0018\u0001 \u0001(\tB\t\u00e0A\b\u00e0A\u0005\u00e0A\u0001\u0012\u0010\n\u0003uid\u0018\u0002 \u0001(\tB\u0003\u00e0A\u0003\u0012%\n\u000ftarget_resource\u0018\u0004 \u0001(\tB\f\u00e0A\u0005\u00e0A\u0002\u00faA\u0003\n\u0001*\u0012\u001e\n\u000bevent_types\u0018\u0005 \u0003(\tB\t\u00e0A\u0002\u00e0A\u0006\u00e0A\u0005\u0012Q\n\u000fpayload_options\u0018\u0006 \u0001(\u000b23.google.apps.events.subscriptions.v1.PayloadOptionsB\u0003\u00e0A\u0001\u0012`\n\u0015notification_endpoint\u0018\u0007 \u0001(\u000b29.google.apps.events.subscriptions.v1.NotificationEndpointB\u0006\u00e0A\u0002\u00e0A\u0005\u0012K\n\u0005state\u0018\b \u0001(\u000e27.google.apps.events.subscriptions.v1.Subscription.StateB\u0003\u00e0A\u0003\u0012[\n\u0011suspension_reason\u0018\u0012 \u0001(\u000e2;.google.apps.events.subscriptions.v1.Subscription.ErrorTypeB\u0003\u00e0A\u0003\u0012<\n\tauthority\u0018\n \u0001(\tB)\u00e0A\u0003\u00faA#\n!cloudidentity.googleapis.com/User\u00124\n\u000bcreate_time\u0018\u000b \u0001(\u000b2\u001a.google.protobuf.TimestampB\u0003\u00e0A\u0003\u00124\n\u000bupdate_time\u0018\f \u0001(\u000b2\u001a.google.protobuf.TimestampB\u0003\u00e0A\u0003\u0012\u0018\n\u000breconciling\u0018\u000f \u0001(\bB\u0003\u00e0A\u0003\u0012\u0011\n\u0004etag\u0018\u0011 \u0001(\tB\u0003\u00e0A\u0001\"F\n\u0005State\u0012\u0015\n\u0011STATE_UNSPECIFIED\u0010\0\u0012\n\n\u0006ACTIVE\u0010\u0001\u0012\r\n\tSUSPENDED\u0010\u0002\u0012\u000b\n\u0007DELETED\u0010\u0003\"\u00d9\u0001\n\tErrorType\u0012\u001a\n\u0016ERROR_TYPE_UNSPECIFIED\u0010\0\u0012\u0016\n\u0012USER_SCOPE_REVOKED\u0010\u0001\u0012\u0014\n\u0010RESOURCE_DELETED\u0010\u0002\u0012\u001e\n\u001aUSER_AUTHORIZATION_FAILURE\u0010\u0003\u0012\u001e\n\u001aENDPOINT_PERMISSION_DENIED\u0010\u0004\u0012\u0016\n\u0012ENDPOINT_NOT_FOUND\u0010\u0006\u0012\u001f\n\u001bENDPOINT_RESOURCE_EXHAUSTED\u0010\u0007\u0012\t\n\u0005OTHER\u0010\u0005:n\u00eaAk\n+workspaceevents.googleapis.com/Subscription\u0012\u001csubscriptions/{subscription}*\rsubscriptions2\fsubscriptionR\u0001\u0001B\f\n\nexpiration\"d\n\u000ePayloadOptions\u0012\u001d\n\u0010include_resource\u0018\u0001 \u0001(\bB\u0003\u00e0A\u0001\u00123\n\nfield_mask\u0018\u0002 \u0001(\u000b2\u001a.google.protobuf.FieldMaskB\u0003\u00e0A\u0001\"_\n\u0014NotificationEndpoint\u0012;\n\fpubsub_topic\u0018\u0001 \u0001(\tB#\u00e0A\u0005\u00faA\u001d\n\u001bpubsub.googleapis.com/TopicH\0B\n\n\bendpointB\u0088\u0003\n'com.google.apps.events.subscriptions.v1B\u0019SubscriptionResourceProtoP\u0001ZScloud.google.com/go/apps/events/subscriptions/apiv1/subscriptionspb;subscriptionspb\u00aa\u0002#Google.Apps.Events.Subscriptions.V1\u00ca\u0002#Google\\Apps\\Events\\Subscriptions\\V1\u00ea\u0002'Google::Apps::Events::Subscriptions::V1\u00eaA1\n!cloudidentity.googleapis.com/User\u0012\fusers/{user}\u00eaA@\n\u001bpubsub.googleapis.com/Topic\u0012!projects/{project}/topics/{topic}b\u0006proto3"};
      descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{FieldBehaviorProto.getDescriptor(), ResourceProto.getDescriptor(), DurationProto.getDescriptor(), FieldMaskProto.getDescriptor(), TimestampProto.getDescriptor()});
      internal_static_google_apps_events_subscriptions_v1_Subscription_descriptor = getDescriptor().getMessageType(0);
      internal_static_google_apps_events_subscriptions_v1_Subscription_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_google_apps_events_subscriptions_v1_Subscription_descriptor, new String[]{"ExpireTime", "Ttl", "Name", "Uid", "TargetResource", "EventTypes", "PayloadOptions", "NotificationEndpoint", "State", "SuspensionReason", "Authority", "CreateTime", "UpdateTime", "Reconciling", "Etag", "Expiration"});
      internal_static_google_apps_events_subscriptions_v1_PayloadOptions_descriptor = getDescriptor().getMessageType(1);
      internal_static_google_apps_events_subscriptions_v1_PayloadOptions_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_google_apps_events_subscriptions_v1_PayloadOptions_descriptor, new String[]{"IncludeResource", "FieldMask"});
      internal_static_google_apps_events_subscriptions_v1_NotificationEndpoint_descriptor = getDescriptor().getMessageType(2);
      internal_static_google_apps_events_subscriptions_v1_NotificationEndpoint_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_google_apps_events_subscriptions_v1_NotificationEndpoint_descriptor, new String[]{"PubsubTopic", "Endpoint"});
      descriptor.resolveAllFeaturesImmutable();
      FieldBehaviorProto.getDescriptor();
      ResourceProto.getDescriptor();
      DurationProto.getDescriptor();
      FieldMaskProto.getDescriptor();
      TimestampProto.getDescriptor();
      ExtensionRegistry registry = ExtensionRegistry.newInstance();
      registry.add(FieldBehaviorProto.fieldBehavior);
      registry.add(ResourceProto.resource);
      registry.add(ResourceProto.resourceDefinition);
      registry.add(ResourceProto.resourceReference);
      Descriptors.FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
   }
}
