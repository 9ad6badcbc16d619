/*
 * Checks that the generated descriptors for the subscriptions service file and the resource file
 * link up. The service file has 11 messages and takes the resource file as its fifth dependency.
 * Its CreateSubscriptionRequest.subscription field points at the resource file's Subscription
 * message. The loop then looks up the message type of every message-typed field in both files.
 */
package com.google.apps.events.subscriptions.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import org.junit.Test;

public class SubscriptionsDescriptorTest {
  @Test
  public void descriptorsResolveEveryMessageAcrossBothFiles() {
    FileDescriptor service = SubscriptionsServiceProto.getDescriptor();
    FileDescriptor resource = SubscriptionResourceProto.getDescriptor();
    assertEquals(11, service.getMessageTypes().size());
    // Index 4 is the fifth import. assertSame requires the very same FileDescriptor object, not an
    // equal copy.
    assertSame(resource, service.getDependencies().get(4));
    Descriptor create = service.findMessageTypeByName("CreateSubscriptionRequest");
    FieldDescriptor subscription = create.findFieldByName("subscription");
    assertSame(resource.findMessageTypeByName("Subscription"), subscription.getMessageType());
    for (FileDescriptor file : new FileDescriptor[] {service, resource}) {
      for (Descriptor message : file.getMessageTypes()) {
        for (FieldDescriptor field : message.getFields()) {
          if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
            field.getMessageType().getFullName();
          }
        }
      }
    }
  }
}
