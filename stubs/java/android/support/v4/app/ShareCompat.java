// Stands in for support-v4's ShareCompat: r7, the one Maven Central serves, lacks
// IntentBuilder.setHtmlText. Only the members the app calls; it builds the same share intent.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

public class ShareCompat {

  public static class IntentBuilder {
    private final Intent intent = new Intent(Intent.ACTION_SEND);

    public static IntentBuilder from(Activity launchingActivity) {
      return new IntentBuilder();
    }

    public IntentBuilder setType(String mimeType) {
      intent.setType(mimeType);
      return this;
    }

    public IntentBuilder setText(CharSequence text) {
      intent.putExtra(Intent.EXTRA_TEXT, text);
      return this;
    }

    /** Also fills the plain text from the HTML when no text was set. */
    public IntentBuilder setHtmlText(String htmlText) {
      intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
      if (!intent.hasExtra(Intent.EXTRA_TEXT)) {
        setText(Html.fromHtml(htmlText));
      }
      return this;
    }

    public IntentBuilder setSubject(String subject) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      return this;
    }

    public Intent getIntent() {
      return intent;
    }

    public Intent createChooserIntent() {
      return Intent.createChooser(intent, null);
    }
  }
}
