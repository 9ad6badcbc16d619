/*
 * Turns a post's native body, a protobuf tree of parts, into Android views under a supplied root
 * view, and acts as the context those views query for the app id, async helper, event dispatcher
 * and letterbox scale. buildHierarchy picks the portrait or landscape body from the root view's
 * current size. It then walks the whole tree once to create models for parts that have ids, and
 * walks it again through buildPart, which hands each part to a per-type builder and then applies
 * layout, background and visibility. Each built view is tagged with a PartContext holding its
 * accumulated location, event scope and model; onDestroyed reads that tag to drop callbacks and
 * unbind models. Positions are scaled by the root's letterbox scale, so buildRootPart sets the
 * letterbox before any child is laid out.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.MediaDrawerActivity;
import com.google.apps.dots.android.dotslib.activity.magazines.WebPartActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.PostInfo;
import com.google.apps.dots.android.dotslib.provider.PostUrlMatcher;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.ProtoUtil;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.apps.dots.android.dotslib.widget.MediaView;
import com.google.apps.dots.android.dotslib.widget.magazines.EventDispatcher.EventCallback;
import com.google.apps.dots.android.dotslib.widget.magazines.EventDispatcher.EventScope;
import com.google.apps.dots.android.dotslib.widget.magazines.FramePartView.LayoutParams;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsNativeBody.Appearance;
import com.google.protos.dots.DotsNativeBody.ImageDetails;
import com.google.protos.dots.DotsNativeBody.LayoutDetails;
import com.google.protos.dots.DotsNativeBody.MediaDetails;
import com.google.protos.dots.DotsNativeBody.NativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart.Type;
import com.google.protos.dots.DotsNativeBody.PdfDetails;
import com.google.protos.dots.DotsNativeBody.Rectangle;
import com.google.protos.dots.DotsNativeBody.ScrollDetails;
import com.google.protos.dots.DotsNativeBody.WebDetails;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value.Audio;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Item.Value.InlineFrame;
import com.google.protos.dots.DotsShared.Item.Value.NativeBodies;
import com.google.protos.dots.DotsShared.Item.Value.Pdf;
import com.google.protos.dots.DotsShared.Item.Value.StreamingVideo;
import com.google.protos.dots.DotsShared.Post;

import java.util.List;
import java.util.Map;

/**
 * {@link NativeBodyContext} that converts a nativebody to a hierarchy of {@link View}s.
 */
@SuppressLint("NewApi")
public class NativeBodyBuilder implements NativeBodyContext {

  private static final Logd LOGD = Logd.get(NativeBodyBuilder.class);

  /**
   * Scheme of the event URIs this dispatcher produces; the unhandled-event callback uses it to
   * tell internal events from links to open externally.
   */
  public static final String NATIVE_BODY_EVENT_SCHEME = "nativebody";
  /**
   * Prepended to an external id to form the URL that PostUrlMatcher looks up in jumpToExternalId.
   */
  private static final String NAV_TO_SCHEME_ID_PREFIX = "navto://";
  /**
   * Cap on image part views: buildPart only builds a new image part while imagePartCounter is at
   * most this value, and the counter falls again in onDestroyed.
   */
  private static final int IMAGE_PART_COUNT_MAX = 250;

  /**
   * The context built alongside a view to allow the view to be understood in context.
   */
  public static class PartContext {
    /**
     * Offset in unscaled post layout units, accumulated from the root down to this part; only its
     * top-left is passed on to children.
     */
    final RectF location = new RectF();
    /**
     * Shared with every descendant through forChild; isEventScopeOwner is set only on the context
     * that called eventScope(), so a scope's callbacks are removed once, when its owner's view is
     * destroyed.
     */
    EventDispatcher.EventScope eventScope;
    boolean isEventScopeOwner;
    /**
     * Model looked up by part id in partModels; null when the part has no id or no model was built
     * for it.
     */
    PartModel model;
    View view;

    public PartContext eventScope(EventDispatcher.EventScope eventScope) {
      this.eventScope = eventScope;
      this.isEventScopeOwner = true;
      return this;
    }

    /**
     * Copies the scope and location but not ownership, model or view, so children use the parent's
     * scope without removing it when they are destroyed.
     */
    public PartContext forChild() {
      PartContext part = new PartContext();
      part.eventScope = this.eventScope;
      part.location.set(this.location);
      return part;
    }

    /**
     * Left and top are saved first because toRectF overwrites this.location. Example: parent
     * top-left (10, 20) and a converted child rect (5, 5, 15, 25) give (15, 25, 25, 45).
     */
    public PartContext location(DotsNativeBody.Rectangle location) {
      float left = this.location.left;
      float top = this.location.top;
      NativeBodyUtil.toRectF(location, this.location);
      this.location.offset(left, top);
      return this;
    }

    public PartContext view(View view) {
      this.view = view;
      return this;
    }
  }

  /**
   * Used to scope event dispatch locally.
   */
  private static final EventScope SYSTEM_EVENT_SCOPE = new EventScope();
  /**
   * Provides the Context, the size used to choose orientation, and the letterbox scale; it is
   * reused as the root part's view.
   */
  private final RootPartView rootPartView;
  final DotsShared.Post post;
  /**
   * Field id to item; image, media, PDF and web parts find their content here, and a missing id
   * leaves the part without a view.
   */
  final Map<String, Item> postIndex;
  private final NativeBodies nativeBodies;
  private final AsyncHelper asyncHelper;
  /**
   * Replaced by every call to initEventDispatcher.
   */
  EventDispatcher eventDispatcher;
  /**
   * Set by buildScrollPart, so it holds whichever scroll part was finished last.
   */
  ScrollPartView pagingScroller;
  // Used to give a unique id to parts that don't have one.
  private int anonPartIdCounter = 0;
  /**
   * Filled by buildPartModels before any view is built; a repeated part id overwrites the earlier
   * model.
   */
  final Map<String, PartModel> partModels = Maps.newHashMap();
  /**
   * Number of live ImagePartViews: incremented when buildPart builds one and decremented in
   * onDestroyed.
   */
  private int imagePartCounter = 0;

  /**
   * The dispatcher is created here, so getEventDispatcher returns it even before buildHierarchy
   * runs.
   */
  public NativeBodyBuilder(NativeBodies nativeBodies, DotsShared.Post post,
      Map<String, Item> postIndex, RootPartView rootPartView, AsyncHelper asyncHelper) {
    this.rootPartView = rootPartView;
    this.post = post;
    this.postIndex = postIndex;
    this.nativeBodies = nativeBodies;
    this.asyncHelper = asyncHelper;
    initEventDispatcher();
  }

  private void buildActivatorPart(PartContext part, NativeBodyPart details) {
    part.view(new ActivatorPartView(getContext(), getNBContext(), details.getPartId(),
        details.getActivatorDetails()));
    buildChildren(part, details, details.getChildrenList());
  }

  /**
   * Children are built only when the parent's view is a ViewGroup. A child whose builder produced
   * no view, such as one whose field lookup failed, is left out. Each child gets its own context
   * from forChild, so locations accumulate down the tree.
   */
  private void buildChildren(PartContext parent, NativeBodyPart parentDetails,
      List<NativeBodyPart> childrenDetails) {
    if (parent.view instanceof ViewGroup) {
      ViewGroup parentAsGroup = (ViewGroup) parent.view;
      for (NativeBodyPart childDetails : childrenDetails) {
        PartContext child = parent.forChild();
        buildPart(child, childDetails);
        if (child.view != null) {
          parentAsGroup.addView(child.view);
        }
      }
    }
  }

  /**
   * Pages are not built here; the adapter builds each page only when the flipper asks for its
   * view.
   */
  private void buildFlipperPart(PartContext part, NativeBodyPart details) {
    FlipperPartView flipper = new FlipperPartView(getContext(), getNBContext(), part.eventScope,
        details);
    part.view(flipper);
    flipper.setPartAdapter(buildPartAdapter(part, details.getChildrenList()));
  }

  private void buildFramePart(PartContext part, NativeBodyPart details) {
    part.view(new FramePartView(getContext(), getNBContext()));
    buildChildren(part, details, details.getChildrenList());
  }

  /**
   * Finds the item by field id and takes the image at the value index. If any step finds nothing,
   * it logs and leaves part.view null, so the parent skips the part.
   */
  private void buildImagePart(PartContext part, NativeBodyPart details) {
    ImageDetails imageDetails = details.getImageDetails();
    String imageFieldId = imageDetails.getImageFieldId();

    if (imageFieldId != null) {
      Item imageItem = postIndex.get(imageFieldId);
      Image image = ItemUtil.getImage(imageItem, imageDetails.getImageValueIndex());
      if (image != null) {
        String attachmentId = image.getAttachmentId();
        if (attachmentId != null) {
          ImagePartView imagePart = new ImagePartView(getContext(), getNBContext());
          imagePart.setAttachmentId(attachmentId);
          part.view(imagePart);
          return;
        }
      }
    }

    logInvalidMessage("problem with image field " + imageFieldId, post);
  }

  /**
   * Streaming video is preferred, and audio is tried only when the item has no streaming video.
   * The full-screen intent carries a post shrunk to just this item, with the post and app ids.
   */
  private void buildMediaPart(PartContext part, NativeBodyPart details) {
    MediaDetails mediaDetails = details.getMediaDetails();
    String videoFieldId = mediaDetails.getVideoFieldId();

    if (videoFieldId != null) {
      Item videoItem = postIndex.get(videoFieldId);
      StreamingVideo video = null;
      Audio audio = null;
      if (videoItem != null) {
        video = ItemUtil.getStreamingVideo(videoItem);
        if (video == null) {
          audio = ItemUtil.getAudio(videoItem);
        }
        if ((video != null) || (audio != null)) {
          // Only the relevant item is passed along.
          Post shrunk = Post.newBuilder()
              .setPostId(post.getPostId())
              .setAppId(post.getAppId())
              .addItem(videoItem).build();
          Intent fullScreenIntent = new Intent(getContext(), MediaDrawerActivity.class);
          fullScreenIntent.putExtra("fieldId", videoFieldId);
          // The drawer opens at offset 0 and, through restrictToSingleField, shows only this
          // field.
          fullScreenIntent.putExtra("offset", 0);
          fullScreenIntent.putExtra("post", shrunk.toByteArray());
          fullScreenIntent.putExtra("restrictToSingleField", true);

          // Inline playback builds a MediaPartView; forced full screen instead builds an invisible
          // touch target that launches the drawer.
          if (!mediaDetails.getForceFullscreen()) { // Inline media view.
            MediaView.Options options = new MediaView.Options();
            options.enableControls = mediaDetails.getEnableControls();
            options.fullScreenIntent = fullScreenIntent;
            MediaPartView mediaPart = new MediaPartView(getContext(), getNBContext(),
                part.eventScope, details, options);
            if (video != null) {
              // Streaming video.
              if (video.hasAttachmentId()) {
                mediaPart.setAttachmentId(video.getAttachmentId());
              } else if (video.hasOriginalUri()) {
                mediaPart.setVideoUri(Uri.parse(video.getOriginalUri()));
              }
            } else if (audio != null) {
              // Audio.
              if (audio.hasAttachmentId()) {
                mediaPart.setAttachmentId(audio.getAttachmentId());
              } else if (audio.hasOriginalUri()) {
                mediaPart.setVideoUri(Uri.parse(audio.getOriginalUri()));
              }
            }
            part.view(mediaPart);
            return;
          } else { // click to launch full screen media drawer activity.
            // Parts without an id get a generated one, so the callbacks below have a part name to
            // key on.
            final String partId = Strings.isNullOrEmpty(details.getPartId()) ?
                generateAnonymousPartId() : details.getPartId();
            TouchPartView tpv = new TouchPartView(getContext(), getNBContext(), partId, 0, 0, false,
                false);
            EventCallback eventCallback = new EventCallback() {
              @Override
              public void onEvent(Uri eventUri) {
                // MEDIA_ON_START is dispatched before the activity starts, so listeners see it
                // even though playback happens in the drawer; the context must be an Activity
                // here.
                eventDispatcher.dispatch(EventCode.MEDIA_ON_START.forPart(partId));
                ((Activity) getContext()).startActivity(fullScreenIntent);
              }
            };
            // A tap and a MEDIA_DO_START event both open the drawer. Both are registered in the
            // part's scope, so they are removed when that scope's owner is destroyed.
            eventDispatcher.addCallback(EventCode.INPUT_TOUCH_ON_TAP.forPart(partId),
                part.eventScope, eventCallback);
            eventDispatcher.addCallback(EventCode.MEDIA_DO_START.forPart(partId),
                part.eventScope, eventCallback);
            part.view(tpv);
            return;
          }
        }
      }
    }

    logInvalidMessage("problem with video field " + videoFieldId, post);
  }

  private void buildPart(PartContext part, NativeBodyPart details) {
    // The model is assigned before building, so the per-type builders and the binding step below
    // can see it.
    part.model = partModels.get(details.getPartId());
    LayoutParams layout = null;
    // Layout is computed before the type builder runs, because configureLayoutParams moves
    // part.location to this part and its children copy it via forChild. The root gets no layout
    // params because its view already exists.
    if (details.getType() != Type.ROOT_PART) {
      layout = configureLayoutParams(part, details);
    }

    switch (details.getType()) {
      case FRAME_PART:
        buildFramePart(part, details);
        break;
      case SCROLL_PART:
        buildScrollPart(part, details);
        break;
      case FLIPPER_PART:
        buildFlipperPart(part, details);
        break;
      case IMAGE_PART:
        if (imagePartCounter <= IMAGE_PART_COUNT_MAX) {
          buildImagePart(part, details);
          if (part.view instanceof ImagePartView) {
            imagePartCounter++;
          }
        } else {
          LOGD.w("Exceeded ImagePart limit for %s.", post.getPostId());
        }
        break;
      case MEDIA_PART:
        buildMediaPart(part, details);
        break;
      case WEB_PART:
        // The web view is built lazily: the expander calls the supplier, which builds the web part
        // into a child context of the expander's part.
        final PartContext viewPart = part;
        ExpanderView expander = new ExpanderView(getContext(), getNBContext(),
            new Supplier<View>() {

          @Override
          public View get() {
            PartContext viewPartContext = viewPart.forChild();
            buildWebPart(viewPartContext, details);
            return viewPartContext.view;
          }
        });
        viewPart.view(expander);
        break;
      case PDF_PART:
        buildPdfPart(part, details);
        break;
      case ROOT_PART:
        buildRootPart(part, details);
        break;
      case TOUCH_PART:
        buildTouchPart(part, details);
        break;
      case ACTIVATOR_PART:
        buildActivatorPart(part, details);
        break;
    }

    // Parts whose builder failed have no view and get no tag, layout or appearance.
    if (part.view != null) {
      View view = part.view;
      // The tag lets onDestroyed find this context again.
      setViewBuildContext(view, part);
      if (layout != null) {
        view.setLayoutParams(layout);
      }

      Appearance appearance = details.getAppearance();
      if (appearance.hasBackgroundColor()) {
        String color = appearance.getBackgroundColor();
        // An unparsable colour falls back to transparent, and a transparent colour is never
        // applied, so the view keeps its default background.
        int backgroundColor = ColorHelper.parseQuietly(color, Color.TRANSPARENT);
        if (!ColorHelper.isTransparent(backgroundColor)) {
          view.setBackgroundColor(backgroundColor);
        }
      }

      // A part with a model lets the model control its visibility.
      if (part.model != null) {
        part.model.bindTo(part);
      } else if (appearance.hasVisible()) {
        // Hidden parts use INVISIBLE rather than GONE, so they keep their place in the layout.
        int visibility = appearance.getVisible() ? View.VISIBLE : View.INVISIBLE;
        view.setVisibility(visibility);
      }
    }
  }

  // Returns an {@link Adapter} that lazily builds child parts into views.
  private ListAdapter buildPartAdapter(final PartContext parentPartContext,
      final List<NativeBodyPart> children) {
    return new BaseAdapter() {
      @Override
      public int getCount() {
        return children.size();
      }

      @Override
      public Object getItem(int position) {
        return children.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        PartContext childPartContext = parentPartContext.forChild().eventScope(new EventScope());
        NativeBodyPart childPart = children.get(position);
        buildPart(childPartContext, childPart);
        return childPartContext.view;
      }
    };
  }

  /**
   * Same lookup pattern as images. If PdfPartView throws while loading its library, pdfPart stays
   * null, so the part gets no view and no field problem is logged.
   */
  private void buildPdfPart(PartContext part, NativeBodyPart details) {
    PdfDetails pdfDetails = details.getPdfDetails();
    String pdfFieldId = pdfDetails.getPdfFieldId();

    if (pdfFieldId != null) {
      Item pdfItem = postIndex.get(pdfFieldId);
      Pdf pdf = ItemUtil.getPdf(pdfItem);
      if (pdf != null) {
        String attachmentId = pdf.getAttachmentId();
        if (attachmentId != null) {
          // The part's page is 0-based; the view takes a 1-based page number.
          int pageNum = 1 + pdfDetails.getPage();
          PdfPartView pdfPart = null;
          try {
            // The background colour defaults to white when missing or unparsable.
            pdfPart = new PdfPartView(getContext(), getNBContext(), attachmentId, pageNum,
                ColorHelper.parseQuietly(pdfDetails.getBackgroundColor(), Color.WHITE));
          } catch (Throwable e) {
            LOGD.e(e, "Cannot render PDFs because the library could not be loaded.");
          }
          part.view(pdfPart);
          return;
        }
      }
    }

    logInvalidMessage("problem with pdf field " + pdfFieldId, post);
  }

  /**
   * The letterbox is set from the root's layout rectangle before the children are built, because
   * their layout scaling reads getLetterboxScale.
   */
  private void buildRootPart(PartContext part, NativeBodyPart details) {
    rootPartView.setNBContext(getNBContext());
    if (details.hasLayoutDetails()) {
      LayoutDetails layout = details.getLayoutDetails();
      // Set up the aspect ratio for the post;
      // this will scale us down to fit naturally.
      rootPartView.letterboxForContentRect(NativeBodyUtil.toRectF(layout.getLocation(), new RectF()));
    } else {
      logInvalidMessage("no layout info for root", details);
    }
    part.view(rootPartView);
    buildChildren(part, details, details.getChildrenList());
  }

  /**
   * Zoom limits are set only when present. The initial offset is multiplied by the letterbox
   * scale, and the scroll extent is shifted and scaled like a layout rectangle. Snap points are
   * adjusted for the same scale.
   */
  private void buildScrollPart(PartContext part, NativeBodyPart details) {
    ScrollPartView scroll = new ScrollPartView(getContext(), getNBContext(), part.eventScope,
        details);
    ScrollDetails scrollDetails = details.getScrollDetails();
    if (scrollDetails.hasZoomMax()) {
      scroll.setMaxScale(scrollDetails.getZoomMax());
    }
    if (scrollDetails.hasZoomMin()) {
      scroll.setMinScale(scrollDetails.getZoomMin());
    }
    if (scrollDetails.hasInitialOffset()) {
      scroll.setInitialOffset(getLetterboxScale() * scrollDetails.getInitialOffset().getX(),
          getLetterboxScale() * scrollDetails.getInitialOffset().getY());
    }
    if (scrollDetails.hasScrollExtent()) {
      RectF extentRectF = NativeBodyUtil.toRectF(scrollDetails.getScrollExtent(), new RectF());
      RectF scaledRectF = scaleRectForLetterboxing(part, extentRectF);
      scroll.setScrollExtent(scaledRectF);
    }
    scroll.setSnapControls(SnapControlUtil.adjustSnapControlsForLetterboxing(getLetterboxScale(),
        scrollDetails.getSnapList()));

    part.view(scroll);
    buildChildren(part, details, details.getChildrenList());
    // Assigned after the children are built, so an enclosing scroll part replaces any nested one.
    // Any scroll part built later, such as a flipper page built on demand, replaces it again.
    pagingScroller = scroll;
  }

  /**
   * Tick counts, fling and wrap-around come straight from the part's touch details; children are
   * built inside the touch view.
   */
  private void buildTouchPart(PartContext part, NativeBodyPart details) {
    part.view(new TouchPartView(getContext(), getNBContext(), details.getPartId(), details
        .getTouchDetails().getNumTicksHorizontal(), details.getTouchDetails().getNumTicksVertical(),
        details.getTouchDetails().getAllowFling(), details.getTouchDetails().getWrapAround()));
    buildChildren(part, details, details.getChildrenList());
  }
  
  /**
   * Needs an inline frame under the field id; the web view is created with the post's app, section
   * and post ids, and its background is made transparent only on request.
   */
  private void buildWebPart(PartContext part, NativeBodyPart details) {
    WebDetails webDetails = details.getWebDetails();
    webDetails.getWebFieldId();
    String webFieldId = webDetails.getWebFieldId();
    
    if (webFieldId != null) {
      Item webItem = postIndex.get(webFieldId);
      InlineFrame inlineFrame = ItemUtil.getInlineFrame(webItem);
      if (inlineFrame != null) {
        WebPartView webPartView = new WebPartView(getContext(), getNBContext(), post.getAppId(),
            post.getSectionId(), post.getPostId(), webFieldId, webDetails, inlineFrame, false);
        if (webDetails.getTransparentBackground()) {
          webPartView.makeBackgroundTransparent();
        }
        part.view(webPartView);
        return;
      }
    }
    logInvalidMessage("problem with web field " + webFieldId, post);
  }

  /**
   * The rectangle is scaled while part.location still holds the parent's offset, and only then is
   * part.location moved to this part. Swapping the two would add this part's offset twice.
   * scaleRectForLetterboxing changes extents in place.
   */
  private LayoutParams configureLayoutParams(PartContext part, NativeBodyPart details) {
    LayoutDetails layout = details.getLayoutDetails();
    Rectangle location = layout.getLocation();
    RectF extents = NativeBodyUtil.toRectF(location, new RectF());
    scaleRectForLetterboxing(part, extents);
    part.location(location);
    return new LayoutParams(extents, layout.getMatchParentExtent());
  }

  /**
   * Yields __part_0, __part_1 and so on, counting across the whole builder.
   */
  private String generateAnonymousPartId() {
    return "__part_" + anonPartIdCounter++;
  }

  private Context getContext() {
    return rootPartView.getContext();
  }

  private NativeBodyContext getNBContext() {
    return this;
  }

  private static PartContext getViewBuildContext(View part) {
    return (PartContext) part.getTag(R.id.tagNBBuildContext);
  }

  /**
   * Looks up a post whose URL is the navto form of the external id, within the current app and
   * section. It returns silently unless the post, section and app ids were all found, and
   * navigates only from a DotsActivity.
   */
  private void jumpToExternalId(String externalId, PageLocation pageLocation) {
    Context context = getContext();
    String navUri = NAV_TO_SCHEME_ID_PREFIX + externalId;
    PostInfo postInfo = PostUrlMatcher.findPostIdWithUrl(context, post.getAppId(),
        post.getSectionId(), navUri);
    if ((postInfo == null) || (postInfo.postId == null)
        || (postInfo.sectionId == null) || (postInfo.appId == null)) {
      return;
    }
    if (context instanceof DotsActivity) {
      DotsDepend.navigator().showPost(((DotsActivity) context), postInfo.appId, postInfo.sectionId,
          postInfo.postId, pageLocation, true, false, true, null);
    }
  }

  /**
   * The post id must parse as an object id that contains both an application and a section
   * component; otherwise nothing happens.
   */
  private void jumpToPostId(String nbPostId, PageLocation pageLocation) {
    if (nbPostId == null) {
      return;
    }
    DotsShared.ObjectIdProto objectId = ObjectId.tryParseObjectId(nbPostId);
    if (objectId == null) {
      return;
    }

    String appId = ObjectId.findIdOfType(objectId, DotsShared.ObjectIdProto.Type.APPLICATION);
    if (appId == null) {
      return;
    }
    String sectionId = ObjectId.findIdOfType(objectId, DotsShared.ObjectIdProto.Type.SECTION);
    if (sectionId == null) {
      return;
    }

    Context context = getContext();
    if (context instanceof DotsActivity) {
      DotsDepend.navigator().showPost(((DotsActivity) context), appId, sectionId,
          nbPostId, pageLocation, true, false, true, null);
    }
  }

  /**
   * Logs an error message on a background thread, since pretty-printing a protobuf can be
   * expensive.
   */
  private void logInvalidMessage(final String reason, final MessageLite message) {
    // The proto is pretty-printed on the CPU queue rather than on the calling thread.
    new QueueTask(DotsAsyncTask.Queue.CPU) {

      @Override
      protected void doInBackground() {
        LOGD.e("Invalid message, %s: %s", reason, ProtoUtil.toString(message));
      }
    }.execute();
  }

  private static void setViewBuildContext(View part, PartContext context) {
    part.setTag(R.id.tagNBBuildContext, context);
  }

  /**
   * Builds the part hierarchy.
   */
  public void buildHierarchy() {
    boolean isLandscape = (rootPartView.getWidth() > rootPartView.getHeight());
    NativeBody body =
        isLandscape ? nativeBodies.getLandscapeNativeBody() : nativeBodies.getPortraitNativeBody();
    if (body == null) {
      logInvalidMessage("missing body for landscape = " + isLandscape, nativeBodies);
      return;
    }

    if (!body.hasRootPart()) {
      logInvalidMessage("no root part", body);
      return;
    }

    NativeBodyPart root = body.getRootPart();
    if (root.getType() != NativeBodyPart.Type.ROOT_PART) {
      logInvalidMessage("root part not ROOT_PART", root);
      return;
    }

    buildPartModels(root);

    PartContext part = new PartContext().eventScope(SYSTEM_EVENT_SCOPE);
    buildPart(part, root);
  }

  /**
   * Builds the part models from part definitions.
   */
  public void buildPartModels(NativeBodyPart details) {
    String partId = details.getPartId();
    if (!Strings.isNullOrEmpty(partId)) {
      PartModel model = null;
      switch (details.getType()) {
        case SWITCH_PART:
          model = new SwitchPart(details);
          break;
        case TIMER_PART:
          model = new TimerPart(details);
          break;
        case UNKNOWN:
          break;
        default:
          model = new ViewPartModel(details);
          break;
      }

      if (model != null) {
        model.configureEvents(getNBContext(), SYSTEM_EVENT_SCOPE, details);
        partModels.put(partId, model);
      }
    }
    List<NativeBodyPart> children = details.getChildrenList();
    for (NativeBodyPart child : children) {
      buildPartModels(child);
    }
  }

  @Override
  public String getAppId() {
    return post.getAppId();
  }

  @Override
  public AsyncHelper getAsyncHelper() {
    return asyncHelper;
  }

  @Override
  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  /**
   * Delegates to the root view; it is meaningful once buildRootPart has set the letterbox.
   */
  @Override
  public float getLetterboxScale() {
    return rootPartView.getLetterboxScale();
  }

  public ScrollPartView getPagingScroller() {
    return pagingScroller;
  }

  /**
   * Builds a new dispatcher keyed by this post's id and registers the navigation callbacks and the
   * external-link fallback in the system scope.
   */
  public void initEventDispatcher() {
    eventDispatcher = new EventDispatcher(NATIVE_BODY_EVENT_SCHEME, post.getPostId());

    eventDispatcher.addCallback(EventCode.SYSTEM_DO_NAV_TO.forPart(), SYSTEM_EVENT_SCOPE,
        new EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            // Reads the target post id and an optional page fraction from the event's query.
            String nbPostId = UriUtil.getStringQueryParameterQuietly(eventUri, "postId");
            PageLocation pageLocation = PageLocation.fromFraction(UriUtil.getFloatQueryParameterQuietly(eventUri, "pageFraction"));
            jumpToPostId(nbPostId, pageLocation);
          }
        });

    eventDispatcher.addCallback(EventCode.SYSTEM_DO_NAV_TO_PAGE.forPart(), SYSTEM_EVENT_SCOPE,
        new EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            // The post parameter is URI-encoded before it goes into the navto URL. A fractional
            // page is truncated, so 3.7 becomes page 3.
            String externalId = Uri.encode(UriUtil.getStringQueryParameterQuietly(eventUri, "post"));
            // The page parameter may be missing.
            Float page = UriUtil.getFloatQueryParameterQuietly(eventUri, "page");
            PageLocation pageLocation =
                PageLocation.fromNumber(page == null ? null : page.intValue());

            jumpToExternalId(externalId, pageLocation);
          }
        });

    eventDispatcher.addCallback(EventCode.SYSTEM_DO_NAV_TO_RESOURCE.forPart(), SYSTEM_EVENT_SCOPE,
        new EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            // Opens WebPartActivity on the path query parameter, using this post's app and
            // section.
            String localUrl = UriUtil.getStringQueryParameterQuietly(eventUri, "path");
            Intent webPartIntent = new Intent(getContext(), WebPartActivity.class);
            webPartIntent.putExtra("appId", post.getAppId());
            webPartIntent.putExtra("sectionId", post.getSectionId());
            webPartIntent.putExtra("localUrl", localUrl);
            getContext().startActivity(webPartIntent);
          }
        });

    eventDispatcher.setUnhandledEventCallback(new EventCallback() {
      @Override
      public void onEvent(Uri eventUri) {
        // Unhandled nativebody events are dropped; any other scheme is opened outside the native
        // body.
        if (!NATIVE_BODY_EVENT_SCHEME.equals(eventUri.getScheme())) {
          // Other schemes are shown externally or in the browser activity.
          UriDispatcher.showUriExternallyOrInBrowserActivity(getContext(), eventUri.toString());
        }
      }
    });
  }

  /**
   * Only the owner of a scope clears it, so a child's destruction does not strip callbacks its
   * siblings share. The model is unbound, and an image view frees one slot under the image cap.
   */
  @Override
  public void onDestroyed(View view) {
    PartContext part = getViewBuildContext(view);
    if (part != null) {
      if (part.isEventScopeOwner) {
        eventDispatcher.removeHandlersAndCallbacks(part.eventScope);
      }
      if (part.model != null) {
        part.model.unbindFrom(part);
      }
    }
    if (view instanceof ImagePartView) {
      imagePartCounter--;
    }
  }

  /**
   * Scales the {@param rect} from post layout space into {@link View} dimensions, including
   * consideration of any {@link PartContext} ancestors {@code part}.
   */
  public RectF scaleRectForLetterboxing(PartContext part, RectF rect) {
    float letterboxScale = getLetterboxScale();
    // Adjust for the accumulated offset from the parent
    float dx = part.location.left;
    float dy = part.location.top;
    rect.offset(dx, dy);
    RectUtil.scale(rect, letterboxScale);
    RectUtil.round(rect);
    rect.offset(-Math.round(dx * letterboxScale), -Math.round(dy * letterboxScale));
    return rect;
  }

}
