package com.google.apps.dots.android.dotslib.util;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.TocSplashType;

import java.util.List;
import java.util.Map;

/**
 * Looks up forms and sections in an ApplicationDesign. Lookups return null or an empty list on a
 * null design or id; they do not throw.
 */
public class ApplicationDesignUtil {

  /**
   * The design's own form takes precedence. The preview context's section form is used only when
   * the design has no form for the post's section.
   */
  public static Form getFormForPostResult(ApplicationDesign design, PostResult postResult) {
    Form form = getFormForSection(design, postResult.getPost().getSectionId());
    if (form == null && postResult.hasPreviewContext()) {
      PostPreviewContext postPreviewContext = postResult.getPreviewContext();
      if (postPreviewContext.hasSectionForm()) {
        form = postPreviewContext.getSectionForm();
      }
    }
    return form;
  }

  /**
   * Returns the form of the first section with this id whose form id matches a form in the design.
   * If that section's form is not found, later sections with the same id are still checked.
   */
  public static Form getFormForSection(ApplicationDesign design, String sectionId) {
    if (design != null && sectionId != null) {
      for (Section section : design.getSectionList()) {
        if (sectionId.equals(section.getSectionId())) {
          String formId = section.getFormId();
          if (formId != null) {
            for (Form form : design.getFormList()) {
              if (formId.equals(form.getFormId())) {
                return form;
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Hidden sections are never returned. A null design gives a new empty list, so callers can
   * iterate without a null check.
   */
  public static List<Section> getOrderedSections(ApplicationDesign design) {
    if (design == null) {
      return Lists.newArrayList();
    }

    Application application = design.getApplication();

    // If there is not an explicit ordering of sections, then the order is
    // that of the design's section list.
    if (application.getOrderedSectionIdCount() == 0) {
      List<Section> list = Lists.newArrayList();
      for (Section section : design.getSectionList()) {
        if (!section.getHidden()) {
          list.add(section);
        }
      }
      return list;
    }

    // Otherwise, return the subset of sections returned by the explicit ordering.
    Map<String, Section> map = Maps.newHashMapWithExpectedSize(design.getSectionCount());

    // Place all of the design's sections into a map indexed by sectionId.
    for (Section section : design.getSectionList()) {
      // If two sections share an id, the later one in the list replaces the earlier one.
      map.put(section.getSectionId(), section);
    }

    List<Section> result = Lists.newArrayListWithCapacity(application.getOrderedSectionIdCount());

    // Iterate over the explicit ordering list and collect normal sections.
    for (String sectionId : application.getOrderedSectionIdList()) {
      // remove() rather than get() means an id listed twice in the ordering yields its section
      // only once. It also leaves the map holding just the unordered sections for the final loop.
      Section section = map.remove(sectionId);
      if (section != null) {
        if (!section.getHidden()) {
          result.add(section);
        }
      }
    }

    // Finally, add any sections that are in the design's section list but are
    // not included in the explicit ordering.
    for (Section section : map.values()) {
      if (!section.getHidden()) {
        result.add(section);
      }
    }

    return result;
  }

  /**
   * @return Returns the ordered list of sections that should be shown for this client. There
   * can be two versions of some sections, and we choose depending on the requested post format.
   */
  public static List<Section> getOrderedSections(ApplicationDesign design, final Item.Value.AltFormat.PostFormat textOrReplica) {
    List<Section> sections = getOrderedSections(design);

    return Lists.newArrayList(Iterables.filter(sections, new Predicate<Section>() {
      @Override
      public boolean apply(Section section) {
        // The image-counterpart check runs first, so a section with both counterparts is judged
        // only by it. A null format keeps every section. TEXT drops sections with an image
        // counterpart, and REPLICA drops sections with a text counterpart.
        if (section.hasCorrespondingImageSectionId()) {
          // This section has a corresponding image version
          return textOrReplica != PostFormat.TEXT;
        } else if (section.hasCorrespondingTextSectionId()) {
          // This section has a corresponding text version
          return textOrReplica != PostFormat.REPLICA;
        }
        return true;
      }
    }));
  }

  /**
   * @return Section with a given id, or null if no such section.
   */
  public static Section getSection(ApplicationDesign design, String sectionId) {
    if (design != null && sectionId != null) {
      for (Section section : design.getSectionList()) {
        if (sectionId.equals(section.getSectionId())) {
          return section;
        }
      }
    }
    return null;
  }

  public static boolean hasToc(ApplicationDesign design) {
    if (design != null) {
      Application app = design.getApplication();
      Template toc = DotsDepend.util().getCorrectTemplate(app.getTocTemplate());
      // There is a TOC if the TOC template is CUSTOM, or if it is DEFAULT and the splash type is
      // CUSTOM.
      return toc.getTemplateType() == TemplateType.CUSTOM
          || (toc.getTemplateType() == TemplateType.DEFAULT
          && app.getTocSplashType() == TocSplashType.CUSTOM);
    }
    return false;
  }
}
