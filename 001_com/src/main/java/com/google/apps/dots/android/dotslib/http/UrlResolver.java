/*
 * Chooses the API, attachment, ad and share-app base URLs once, at construction, from the server
 * type in local preferences; the getters only return those fields. The "custom" type builds all
 * four from one server root, and any other type reads them from string resources named after the
 * type.
 */
package com.google.apps.dots.android.dotslib.http;

import android.content.Context;
import android.content.res.Resources;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.base.Strings;

/**
 * Resolve URLs from settings.
 */
public class UrlResolver {

  private String apiUrl;
  private String attachmentUrl;
  private String adUrl;
  private String shareAppUrl;

  public UrlResolver(Context context, LocalPreferences localPrefs) {
    Resources res = context.getResources();
    String serverType = localPrefs.getServerType();
    if ("custom".equals(serverType)) {
      String customServerUrl = localPrefs.getCustomServer();
      String server = "https://www.google.com";
      if (!Strings.isNullOrEmpty(customServerUrl)) {
        server = customServerUrl;
      }
      if (!server.startsWith("http")) {
        server = "http://" + server;
      }
      apiUrl = server + "/producer";
      attachmentUrl = server + "/producer/attachment/";
      adUrl = server + "/producer";
      shareAppUrl = server + "/producer/currents";
    } else {
      try {
        // For a server type X this reads X_api_url, X_attachment_url, X_ad_url, and either
        // X_share_app_url or X_magazines_share_app_url.
        apiUrl = getResourceString(res, serverType + "_api_url");
        attachmentUrl = getResourceString(res, serverType + "_attachment_url");
        adUrl = getResourceString(res, serverType + "_ad_url");
        if (AndroidUtil.isMagazinesFromContext(context)) {
          shareAppUrl = getResourceString(res, serverType + "_magazines_share_app_url");
        } else {
          shareAppUrl = getResourceString(res, serverType + "_share_app_url");
        }
      } catch (Exception e) {
        // Any lookup failure ends construction here, so no resolver is left with some URLs unset.
        throw new DotsRuntimeClientException("unable to load urls for: " + serverType, e);
      }
    }
  }

  private String getResourceString(Resources res, String name) {
    // Looks the name up in the content authority's package; a name that is not found gives
    // identifier 0, which getString rejects.
    return res.getString(res.getIdentifier(name, "string", DotsContentUris.contentAuthority()));
  }

  public String getAdUrl() {
    return adUrl;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public String getAttachmentUrl() {
    return attachmentUrl;
  }

  public String getShareAppUrl() {
    return shareAppUrl;
  }
}
