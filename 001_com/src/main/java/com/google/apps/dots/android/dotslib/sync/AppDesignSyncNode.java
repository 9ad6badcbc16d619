/*
 * Applies one item group of a design sync to a shared ApplicationDesign builder obtained from a
 * provider, with the group type fixed at construction. Inserts parse the item stream into an
 * Application, Form or Section proto, or take the item id itself as a media library attachment id.
 * Deletes remove the forms, sections or attachment ids whose ids appear in the delete list. An
 * Application insert also queues an update of the matching edition row on the supplied
 * ContentOperations, which are not executed here.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Applies the inserts and deletes of one item group to an application design builder.
 *
 * <p>Forms and sections received during traversal replace any existing element with the same id.
 * The individual elements can later be read from the built
 * {@link DotsShared.ApplicationDesign} object.
 */
public class AppDesignSyncNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(AppDesignSyncNode.class);
  private final DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType;
  private final ContentOperations operations;
  private final String appId;
  private final Provider<DotsShared.ApplicationDesign.Builder> appDesignProvider;

  public AppDesignSyncNode(Context context, SyncResponseData responseData,
      Provider<DotsShared.ApplicationDesign.Builder> appDesignProvider,
      DotsSync.SyncResponseHeader.ItemGroup.Type itemGroupType, ContentOperations operations) {
    super(context, responseData);
    this.appDesignProvider = appDesignProvider;
    this.itemGroupType = itemGroupType;
    // The request context is taken as the app id; it is used only to build the edition URI when an
    // Application item arrives.
    this.appId = responseData.getRequestContext();
    this.operations = operations;
  }

  /**
   * Replaces by id: the first form with the same id is removed and the new one is appended, so a
   * replaced form moves to the end of the list. With no match, the form is simply added.
   */
  private void updateForm(DotsShared.Form newForm) {
    DotsShared.ApplicationDesign.Builder design = appDesignProvider.get();
    for (int i = 0; i < design.getFormCount(); ++i) {
      if (design.getForm(i).getFormId().equals(newForm.getFormId())) {
        design.removeForm(i);
        break;
      }
    }
    design.addForm(newForm);
  }

  /**
   * Same replace-by-id as updateForm, applied to sections, so a replaced section also moves to the
   * end.
   */
  private void updateSection(DotsShared.Section newSection) {
    DotsShared.ApplicationDesign.Builder design = appDesignProvider.get();
    for (int i = 0; i < design.getSectionCount(); ++i) {
      if (design.getSection(i).getSectionId().equals(newSection.getSectionId())) {
        design.removeSection(i);
        break;
      }
    }
    design.addSection(newSection);
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return itemGroupType;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // A hash set gives constant-time membership tests while scanning the builder's lists.
    Set<String> deletesSet = Sets.newHashSet(deletes);
    DotsShared.ApplicationDesign.Builder design = appDesignProvider.get();
    switch (itemGroupType) {
      case APPLICATION:
        // Application deletes are only logged; the design's application is left unchanged.
        LOGD.w("Received APPLICATION item group deletes");
        break;
      case FORM:
        // The index advances only when nothing is removed, because a removal shifts the next
        // element into slot i. For forms [a, b, c] with deletes {a, b}: a is removed, b is
        // removed, c is kept, and the loop ends.
        for (int i = 0; i < design.getFormCount();) {
          if (deletesSet.contains(design.getForm(i).getFormId())) {
            design.removeForm(i);
          } else {
            ++i;
          }
        }
        break;
      case SECTION:
        for (int i = 0; i < design.getSectionCount();) {
          if (deletesSet.contains(design.getSection(i).getSectionId())) {
            design.removeSection(i);
          } else {
            ++i;
          }
        }
        break;
      case MEDIA_LIBRARY_ATTACHMENT:
        // The surviving attachment ids are copied out in their original order, and the builder's
        // list is then cleared and rebuilt from them.
        List<String> attachmentIds = Lists.newLinkedList();
        for (String attachmentId : design.getAttachmentIdsList()) {
          if (!deletesSet.contains(attachmentId)) {
            attachmentIds.add(attachmentId);
          }
        }
        design.clearAttachmentIds().addAllAttachmentIds(attachmentIds);
        break;
      default:
        break;
    }

  }

  @Override
  protected void processInsert(String insert, InputStream data) throws SyncException {
    switch (itemGroupType) {
      case APPLICATION:
        try {
          DotsShared.Application app = DotsShared.Application.parseFrom(data);
          // The parsed application replaces the one on the shared builder before the edition row
          // update is queued.
          appDesignProvider.get().setApplication(app);
          // Update the edition in the database.
          ContentValues values = DatabaseConstants.Editions.toContentValues(app);
          Uri uri = DatabaseConstants.Editions.getApplicationUri(appId);
          operations.update(uri, values, null, null);
        } catch (IOException e) {
          // A parse IOException surfaces as ParsingSyncException with a message naming the proto
          // type; the FORM and SECTION cases follow the same pattern.
          throw new ParsingSyncException("Failed to parse Application proto");
        }
        break;
      case FORM:
        try {
          DotsShared.Form form = DotsShared.Form.parseFrom(data);
          updateForm(form);
        } catch (IOException e) {
          throw new ParsingSyncException("Failed to parse Form proto");
        }
        break;
      case SECTION:
        try {
          DotsShared.Section section = DotsShared.Section.parseFrom(data);
          updateSection(section);
        } catch (IOException e) {
          throw new ParsingSyncException("Failed to parse Section proto");
        }
        break;
      case MEDIA_LIBRARY_ATTACHMENT:
        // For attachments the item id is the whole payload: the data stream is not read, and the
        // id is appended to the builder's attachment id list.
        appDesignProvider.get().addAttachmentIds(insert);
        break;
      default:
        break;
    }
  }
}
