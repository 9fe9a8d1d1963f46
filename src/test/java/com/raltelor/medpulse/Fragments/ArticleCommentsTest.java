package com.raltelor.medpulse.Fragments;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.CommentsActivity;
import com.raltelor.medpulse.DeviceToast;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceToast.class)
public class ArticleCommentsTest {

    /** Under a native article "N Comments" shows; tapping it opens the article's discussion. */
    @Test
    public void showsTheCommentCountAndOpensTheDiscussion() throws Exception {
        Session.signIn("ana.ruiz@example.com", "heart-2026");
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        ArrayList<Feed> feeds = new ArrayList<>();
        try (InputStream in = new URL(Constants.SERVER + "/feed?specialties=cardiology").openStream()) {
            JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("cardiology").getJSONArray("articles");
            feeds.add(new Feed(items.getJSONObject(0)));
        }
        Intent row = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("articleid", "900101").putParcelableArrayListExtra("articles", feeds).putExtra("position", 0)
                .putExtra("articlethumbnail", feeds.get(0).getThumbUrl()).putExtra("show_share_action", true);
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, row).setup().get();
        Session.idleUntil(() -> article.findViewById(R.id.tvComments) != null
                && article.findViewById(R.id.tvComments).getVisibility() == View.VISIBLE);
        TextView comments = article.findViewById(R.id.tvComments);
        assertEquals("6 Comments", comments.getText().toString());

        Session.idleUntil(() -> {
            comments.performClick();
            return shadowOf(article).peekNextStartedActivity() != null;
        });
        Intent link = shadowOf(article).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("900101", link.getStringExtra("articleid"));
        assertEquals("71000101", link.getStringExtra("CollectionId"));
        assertEquals("1000001-0", link.getStringExtra("commentuser"));
    }
}
