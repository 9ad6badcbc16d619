/*
 * Builds the protobuf file descriptor for the subscriptions service and keeps it, together with a
 * descriptor and a reflection accessor table for each of its eleven message types. The static
 * initializers run in textual order. First a runtime version check runs. Then the embedded
 * serialized descriptor is parsed against eight dependency file descriptors. Each message type is
 * then looked up by its index, and the extensions used by the file's options are registered last.
 * The per-message fields are package-private statics, so other classes in this package can reach
 * them once class initialization has finished.
 */
package com.google.apps.events.subscriptions.v1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;

/**
 * Holder for static descriptor state only; it is final and its constructor is private, so no
 * instance or subclass can exist.
 */
public final class SubscriptionsServiceProto extends GeneratedFile {

 /**
  * Never called; all useful members are static.
  */
 private SubscriptionsServiceProto() {
 }

 static {
  // Runs before the descriptor block further down because static initializers execute in source
  // order. If the protobuf runtime on the classpath cannot run code declared for this version, the
  // check throws. Class initialization then fails and nothing below is built.
  RuntimeVersion.validateProtobufGencodeVersion(
    RuntimeVersion.RuntimeDomain.PUBLIC,
    4,
    33,
    2,
    "",
    "SubscriptionsServiceProto");
 }

 /**
  * The file declares no extensions of its own, so there is nothing to add and the registry is left
  * unchanged.
  */
 public static void registerAllExtensions(ExtensionRegistryLite registry) {
 }

 public static void registerAllExtensions(
      ExtensionRegistry registry) {
  // The cast is required, not decorative: without it overload resolution would pick this same
  // ExtensionRegistry method and recurse until the stack overflows. Since ExtensionRegistry
  // extends ExtensionRegistryLite, the cast always succeeds.
  registerAllExtensions(
      (ExtensionRegistryLite) registry);
 }

 /**
  * Each message type gets a pair of fields: its descriptor and its accessor table. They are blank
  * static finals, so Java requires the static block below to assign each exactly once. Reading
  * them from another class first triggers that block.
  */
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionRequest_descriptor;
 /**
  * The accessor table maps the message's fields to accessor methods by camel-case name, which is
  * what reflective get, set and has calls on the message go through.
  */
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionRequest_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionRequest_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionRequest_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_GetSubscriptionRequest_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_GetSubscriptionRequest_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionRequest_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionRequest_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionRequest_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionRequest_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsRequest_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsRequest_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsResponse_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsResponse_fieldAccessorTable;
 /**
  * The four metadata types that start here have no fields, so their tables are built from empty
  * name arrays.
  */
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionMetadata_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionMetadata_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionMetadata_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionMetadata_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionMetadata_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionMetadata_fieldAccessorTable;
 static final Descriptors.Descriptor
  internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionMetadata_descriptor;
 static final
  GeneratedMessage.FieldAccessorTable
    internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionMetadata_fieldAccessorTable;

 /**
  * Returns the descriptor cached by the static block. The block itself calls this only after the
  * descriptor has been assigned, so every lookup sees a built value.
  */
 public static Descriptors.FileDescriptor
 getDescriptor() {
  return descriptor;
 }
 /**
  * Not final, but written exactly once, in the static block below.
  */
 private static  Descriptors.FileDescriptor
 descriptor;
 static {
  // Serialized form of the whole .proto file: dependencies, messages, service methods and options.
  // Its characters stand for bytes. It is split into chunks only to keep each literal short, and
  // the builder joins the chunks back together, so the pieces must not be reordered or trimmed.
  String[] descriptorData = {
   "\n?google/apps/events/subscriptions/v1/sub" +
   "scriptions_service.proto\022#google.apps.even" +
   "ts.subscriptions.v1\032\034google/api/annotatio" +
   "ns.proto\032\027google/api/client.proto\032\037google" +
   "/api/field_behavior.proto\032\031google/api/res" +
   "ource.proto\032?google/apps/events/subscripti" +
   "ons/v1/subscription_resource.proto\032#google" +
   "/longrunning/operations.proto\032\033google/pro" +
   "tobuf/empty.proto\032 google/protobuf/field_" +
   "mask.proto\"\205\001\n\031CreateSubscriptionRequest" +
   "\022L\n\014subscription\030\001 \001(\01321.google.apps.eve" +
   "nts.subscriptions.v1.SubscriptionB\003\340A\002\022\032\n" +
   "\rvalidate_only\030\002 \001(\010B\003\340A\001\"\251\001\n\031DeleteSubsc" +
   "riptionRequest\022A\n\004name\030\001 \001(\tB3\340A\002\372A-\n+wo" +
   "rkspaceevents.googleapis.com/Subscription" +
   "\022\032\n\rvalidate_only\030\002 \001(\010B\003\340A\001\022\032\n\rallow_m" +
   "issing\030\003 \001(\010B\003\340A\001\022\021\n\004etag\030\004 \001(\tB\003\340A\001\"[\n" +
   "\026GetSubscriptionRequest\022A\n\004name\030\001 \001(\tB3\340A" +
   "\002\372A-\n+workspaceevents.googleapis.com/Subs" +
   "cription\"\273\001\n\031UpdateSubscriptionRequest\022L" +
   "\n\014subscription\030\001 \001(\01321.google.apps.events" +
   ".subscriptions.v1.SubscriptionB\003\340A\002\0224\n\013up" +
   "date_mask\030\002 \001(\0132\032.google.protobuf.FieldM" +
   "askB\003\340A\001\022\032\n\rvalidate_only\030\003 \001(\010B\003\340A\001\"b\n\035" +
   "ReactivateSubscriptionRequest\022A\n\004name\030\001 " +
   "\001(\tB3\340A\002\372A-\n+workspaceevents.googleapis.c" +
   "om/Subscription\"`\n\030ListSubscriptionsReque" +
   "st\022\026\n\tpage_size\030\001 \001(\005B\003\340A\001\022\027\n\npage_token" +
   "\030\002 \001(\tB\003\340A\001\022\023\n\006filter\030\003 \001(\tB\003\340A\002\"~\n\031List" +
   "SubscriptionsResponse\022H\n\rsubscriptions\030\001 " +
   "\003(\01321.google.apps.events.subscriptions.v1" +
   ".Subscription\022\027\n\017next_page_token\030\002 \001(\t\"\034" +
   "\n\032UpdateSubscriptionMetadata\"\034\n\032CreateSub" +
   "scriptionMetadata\"\034\n\032DeleteSubscriptionMe" +
   "tadata\" \n\036ReactivateSubscriptionMetadata2" +
   "\326\016\n\024SubscriptionsService\022\330\001\n\022CreateSubscr" +
   "iption\022>.google.apps.events.subscriptions" +
   ".v1.CreateSubscriptionRequest\032\035.google.lo" +
   "ngrunning.Operation\"c\312A*\n\014Subscription\022\032C" +
   "reateSubscriptionMetadata\332A\014subscription\202" +
   "\323\344\223\002!\"\021/v1/subscriptions:\014subscription\022\324" +
   "\001\n\022DeleteSubscription\022>.google.apps.events" +
   ".subscriptions.v1.DeleteSubscriptionReque" +
   "st\032\035.google.longrunning.Operation\"_\312A3\n\025g" +
   "oogle.protobuf.Empty\022\032DeleteSubscriptionM" +
   "etadata\332A\004name\202\323\344\223\002\034*\032/v1/{name=subscrip" +
   "tions/*}\022\254\001\n\017GetSubscription\022;.google.app" +
   "s.events.subscriptions.v1.GetSubscription" +
   "Request\0321.google.apps.events.subscriptions" +
   ".v1.Subscription\")\332A\004name\202\323\344\223\002\034\022\032/v1/{na" +
   "me=subscriptions/*}\022\266\001\n\021ListSubscriptions" +
   "\022=.google.apps.events.subscriptions.v1.Li" +
   "stSubscriptionsRequest\032>.google.apps.even" +
   "ts.subscriptions.v1.ListSubscriptionsResp" +
   "onse\"\"\332A\006filter\202\323\344\223\002\023\022\021/v1/subscription" +
   "s\022\373\001\n\022UpdateSubscription\022>.google.apps.e" +
   "vents.subscriptions.v1.UpdateSubscription" +
   "Request\032\035.google.longrunning.Operation\"\205\001" +
   "\312A*\n\014Subscription\022\032UpdateSubscriptionMeta" +
   "data\332A\030subscription,update_mask\202\323\344\223\00272\'/" +
   "v1/{subscription.name=subscriptions/*}:\014s" +
   "ubscription\022\345\001\n\026ReactivateSubscription\022B" +
   ".google.apps.events.subscriptions.v1.Reac" +
   "tivateSubscriptionRequest\032\035.google.longru" +
   "nning.Operation\"h\312A.\n\014Subscription\022\036Reac" +
   "tivateSubscriptionMetadata\332A\004name\202\323\344\223\002*\"" +
   "%/v1/{name=subscriptions/*}:reactivate:\001*" +
   "\032\275\004\312A\036workspaceevents.googleapis.com\322A\230" +
   "\004https://www.googleapis.com/auth/chat.mem" +
   "berships,https://www.googleapis.com/auth/c" +
   "hat.memberships.readonly,https://www.googl" +
   "eapis.com/auth/chat.messages,https://www." +
   "googleapis.com/auth/chat.messages.reaction" +
   "s,https://www.googleapis.com/auth/chat.mes" +
   "sages.reactions.readonly,https://www.googl" +
   "eapis.com/auth/chat.messages.readonly,http" +
   "s://www.googleapis.com/auth/chat.spaces,ht" +
   "tps://www.googleapis.com/auth/chat.spaces.r" +
   "eadonly,https://www.googleapis.com/auth/mee" +
   "tings.space.created,https://www.googleapis." +
   "com/auth/meetings.space.readonlyB\221\002\n\'com." +
   "google.apps.events.subscriptions.v1B\031Subs" +
   "criptionsServiceProtoP\001ZScloud.google.com" +
   "/go/apps/events/subscriptions/apiv1/subscr" +
   "iptionspb;subscriptionspb\252\002#Google.Apps.E" +
   "vents.Subscriptions.V1\312\002#Google\\Apps\\Even" +
   "ts\\Subscriptions\\V1\352\002\'Google::Apps::Event" +
   "s::Subscriptions::V1b\006proto3"
  };
  // Parses the serialized data and links it to the listed dependency descriptors. Calling each
  // getDescriptor here forces that dependency class to initialize first. Types this file refers to
  // from those files, such as the Subscription message, FieldMask, Empty and Operation, resolve
  // only if their files are present in this array.
  descriptor = Descriptors.FileDescriptor
    .internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
        com.google.api.AnnotationsProto.getDescriptor(),
        com.google.api.ClientProto.getDescriptor(),
        com.google.api.FieldBehaviorProto.getDescriptor(),
        com.google.api.ResourceProto.getDescriptor(),
        com.google.apps.events.subscriptions.v1.SubscriptionResourceProto.getDescriptor(),
        com.google.longrunning.OperationsProto.getDescriptor(),
        com.google.protobuf.EmptyProto.getDescriptor(),
        com.google.protobuf.FieldMaskProto.getDescriptor(),
      });
  // Message types are numbered in the order the file declares them, so index 0 is
  // CreateSubscriptionRequest and index 10 is ReactivateSubscriptionMetadata. If a message is
  // inserted in the data, every later index here must shift with it or fields get paired with the
  // wrong type.
  internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionRequest_descriptor =
    getDescriptor().getMessageType(0);
  // One camel-case name per field, in field order. Here "ValidateOnly" stands for the
  // validate_only field and leads to accessors such as getValidateOnly. The names are bound to
  // concrete message and builder classes later, when those classes call
  // ensureFieldAccessorsInitialized on this table.
  internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionRequest_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionRequest_descriptor,
      new String[] {
       "Subscription",
       "ValidateOnly",
      });
  internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionRequest_descriptor =
    getDescriptor().getMessageType(1);
  // Four names, matching the request's four fields in declared order: name, validate_only,
  // allow_missing and etag.
  internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionRequest_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionRequest_descriptor,
      new String[] {
       "Name",
       "ValidateOnly",
       "AllowMissing",
       "Etag",
      });
  internal_static_google_apps_events_subscriptions_v1_GetSubscriptionRequest_descriptor =
    getDescriptor().getMessageType(2);
  // A single field, the subscription resource name.
  internal_static_google_apps_events_subscriptions_v1_GetSubscriptionRequest_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_GetSubscriptionRequest_descriptor,
      new String[] {
       "Name",
      });
  internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionRequest_descriptor =
    getDescriptor().getMessageType(3);
  // The update_mask field becomes "UpdateMask", which gives accessor names such as getUpdateMask
  // and hasUpdateMask.
  internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionRequest_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionRequest_descriptor,
      new String[] {
       "Subscription",
       "UpdateMask",
       "ValidateOnly",
      });
  internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionRequest_descriptor =
    getDescriptor().getMessageType(4);
  internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionRequest_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionRequest_descriptor,
      new String[] {
       "Name",
      });
  internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsRequest_descriptor =
    getDescriptor().getMessageType(5);
  // Three names, matching page_size, page_token and filter in that order.
  internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsRequest_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsRequest_descriptor,
      new String[] {
       "PageSize",
       "PageToken",
       "Filter",
      });
  internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsResponse_descriptor =
    getDescriptor().getMessageType(6);
  // "Subscriptions" is a repeated field. For repeated fields the table uses list-style accessors
  // such as getSubscriptionsList and getSubscriptionsCount, not a single getter.
  internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsResponse_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_ListSubscriptionsResponse_descriptor,
      new String[] {
       "Subscriptions",
       "NextPageToken",
      });
  // Empty array because this metadata message has no fields; the same holds for the three metadata
  // types that follow.
  internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionMetadata_descriptor =
    getDescriptor().getMessageType(7);
  internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionMetadata_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_UpdateSubscriptionMetadata_descriptor,
      new String[] { });
  internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionMetadata_descriptor =
    getDescriptor().getMessageType(8);
  internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionMetadata_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_CreateSubscriptionMetadata_descriptor,
      new String[] { });
  internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionMetadata_descriptor =
    getDescriptor().getMessageType(9);
  internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionMetadata_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_DeleteSubscriptionMetadata_descriptor,
      new String[] { });
  internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionMetadata_descriptor =
    getDescriptor().getMessageType(10);
  internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionMetadata_fieldAccessorTable = new
    GeneratedMessage.FieldAccessorTable(
      internal_static_google_apps_events_subscriptions_v1_ReactivateSubscriptionMetadata_descriptor,
      new String[] { });
  // Computes the effective feature settings of every element in the file and then fixes them. The
  // tables above are built first, and only after this call does the descriptor get its extensions.
  descriptor.resolveAllFeaturesImmutable();
  // Return values are discarded. These calls only guarantee that each dependency class has
  // finished static initialization before extension fields are read from it below.
  com.google.api.AnnotationsProto.getDescriptor();
  com.google.api.ClientProto.getDescriptor();
  com.google.api.FieldBehaviorProto.getDescriptor();
  com.google.api.ResourceProto.getDescriptor();
  com.google.apps.events.subscriptions.v1.SubscriptionResourceProto.getDescriptor();
  com.google.longrunning.OperationsProto.getDescriptor();
  com.google.protobuf.EmptyProto.getDescriptor();
  com.google.protobuf.FieldMaskProto.getDescriptor();
  // Registers the seven custom option extensions the file uses: default host, field behavior, HTTP
  // rule, method signature, OAuth scopes, resource reference and long-running operation info.
  ExtensionRegistry registry = ExtensionRegistry.newInstance();
  registry.add(com.google.api.ClientProto.defaultHost);
  registry.add(com.google.api.FieldBehaviorProto.fieldBehavior);
  registry.add(com.google.api.AnnotationsProto.http);
  registry.add(com.google.api.ClientProto.methodSignature);
  registry.add(com.google.api.ClientProto.oauthScopes);
  registry.add(com.google.api.ResourceProto.resourceReference);
  registry.add(com.google.longrunning.OperationsProto.operationInfo);
  // Re-reads the file's options with the registry, so those options become typed extensions
  // retrievable by getExtension and are no longer unknown fields. Without it, reading, for
  // example, a method's HTTP rule from its options would find nothing.
  Descriptors.FileDescriptor
      .internalUpdateFileDescriptor(descriptor, registry);
 }
}
