/*
 * Search tests: on a phone the home screen's search item starts SearchActivity through an
 * ACTION_SEARCH intent, while on a sw600dp screen the home screen's SearchView opens a
 * SearchFragment dialog. Queries are typed into the SearchView and submitted. Tests read the rows
 * on screen with texts and shown, and they follow requests through a listener on RequestHelper's
 * queue or through AppNetwork. They check opening an article, paging, row reuse, retry after a
 * failed page, searching again after recreation, suggestions and the empty query.
 */
package com.raltelor.medpulse.Activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.raltelor.medpulse.Adapters.SearchAdapter;
import com.raltelor.medpulse.Fragments.SearchFragment;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.AppNetwork;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Session;
import com.raltelor.medpulse.Utils.RequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search (J29): the phone's search item opens SearchActivity, the tablet's search box the
 * SearchFragment dialog; a result opens ArticleActivity, a query without hits offers a close word.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * The home screen is only used to capture the intent its search item starts; that intent must
     * be an ACTION_SEARCH one.
     */
    static SearchActivity openSearch() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        home.findViewById(R.id.action_search).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        return Robolectric.buildActivity(SearchActivity.class, search).setup().get();
    }

    static List<String> texts(View root, int listId, int textId) {
        RecyclerView list = root.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // A missing or hidden list yields an empty result instead of throwing, and rows without
        // the text view are skipped.
        for (int i = 0; list != null && list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    static List<String> shown(View root, int listId, int textId, int count) throws Exception {
        // The wait needs an exact count, so more rows than expected keep it waiting as surely as
        // fewer do.
        Session.idleUntil(() -> texts(root, listId, textId).size() == count);
        return texts(root, listId, textId);
    }

    /** Searches "dialysis" (21 results, two pages) and returns the results list once rows show. */
    static RecyclerView searchDialysis() throws Exception {
        SearchActivity search = openSearch();
        ((SearchView) search.getSupportActionBar().getCustomView()).setQuery("dialysis", true);
        View root = search.getWindow().getDecorView();
        // The wait ends when exactly two rows carry titles.
        shown(root, R.id.lvSearch, R.id.tvTitle, 2);
        return root.findViewById(R.id.lvSearch);
    }

    @Test
    public void onAPhoneAResultOpensTheArticle() throws Exception {
        SearchActivity search = openSearch();
        SearchView box = (SearchView) search.getSupportActionBar().getCustomView();
        box.setQuery("statin therapy", true);
        View root = search.getWindow().getDecorView();
        assertEquals(List.of("Statins after sixty: who benefits most"), shown(root, R.id.lvSearch, R.id.tvTitle, 1));

        ((RecyclerView) root.findViewById(R.id.lvSearch)).getChildAt(0).performClick();
        Intent article = shadowOf(search).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("900101", article.getStringExtra("articleid"));
    }

    /** A later search of the same screen pages on scrolling as the first one does. */
    @Test
    public void aSecondSearchLoadsItsNextPageOnScrolling() throws Exception {
        SearchActivity search = openSearch();
        SearchView box = (SearchView) search.getSupportActionBar().getCustomView();
        AtomicBoolean paged = new AtomicBoolean();
        RequestHelper.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            // The listener flags the finished request for the statin query's page 1, the one the
            // single row asks for at the end of the list.
            if (request.getUrl().contains("page=1&q=statin")) paged.set(true);
        });
        box.setQuery("statin therapy", true);
        View root = search.getWindow().getDecorView();
        shown(root, R.id.lvSearch, R.id.tvTitle, 1);
        // The one row reached the end of the list, which asked for a next page; it came back empty.
        Session.idleUntil(paged::get);

        box.setQuery("dialysis", true);
        RecyclerView list = root.findViewById(R.id.lvSearch);
        // The second query is ready once the adapter holds 21 items; the last of them sits at
        // index 20.
        Session.idleUntil(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        Session.idleUntil(() -> texts(root, R.id.lvSearch, R.id.tvTitle).contains("Dialysis catheter infections"));
    }

    /** A row that showed a result without a picture shows the picture of the result it is reused for. */
    @Test
    public void aReusedRowShowsTheThumbnailOfItsNewResult() throws Exception {
        RecyclerView list = searchDialysis();
        SearchAdapter.ViewHolder row = (SearchAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        Feed withoutPicture = new Feed();
        withoutPicture.setTitle("Dialysis notes");
        // Binding a feed without a picture by hand hides ivFeed in this holder.
        row.bindFeed(withoutPicture);
        assertEquals(View.GONE, row.mView.findViewById(R.id.ivFeed).getVisibility());
        ((SearchAdapter) list.getAdapter()).onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.mView.findViewById(R.id.ivFeed).getVisibility());
    }

    /** A page that fails (the connection dropped) is asked for again on the next scroll. */
    @Test
    public void aFailedPageLoadsOnTheNextScroll() throws Exception {
        RecyclerView list = searchDialysis();
        View root = list.getRootView();
        try (AppNetwork network = AppNetwork.down()) {
            AtomicBoolean failed = new AtomicBoolean();
            // compareAndSet from false flips the flag once, when the dialysis page-1 request
            // finishes during the outage, and never back.
            network.onFinished(url -> failed.compareAndSet(false, url.contains("page=1&q=dialysis")));
            list.scrollToPosition(20);
            Session.idleUntil(failed::get);
        }
        // After the block the network is up again. Scrolling away and back gives the list a new
        // scroll that reaches the end, which asks for the page again.
        list.scrollToPosition(0);
        // The condition holds at once, so this wait does not depend on any result.
        Session.idleUntil(() -> true);
        list.scrollToPosition(20);
        Session.idleUntil(() -> texts(root, R.id.lvSearch, R.id.tvTitle).contains("Dialysis catheter infections"));
    }

    /** After a change of configuration the screen searches again for the same words. */
    @Test
    public void aRecreatedScreenSearchesTheSameWords() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        home.findViewById(R.id.action_search).performClick();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        List<String> searched = new ArrayList<>();
        // Every search request URL is collected, in the order the requests finish.
        RequestHelper.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("/search?")) searched.add(request.getUrl());
        });
        SearchView box = (SearchView) controller.get().getSupportActionBar().getCustomView();
        box.setQuery("statin therapy", true);
        // The first page, then the empty next page that its one row asks for at the end of the list.
        Session.idleUntil(() -> searched.size() == 2);
        // recreate rebuilds the activity as a configuration change would; exactly one more search
        // must follow.
        controller.recreate();
        Session.idleUntil(() -> searched.size() == 3);
        // The URL is the failure message, so a mismatch shows what was sent; a space in the query
        // is encoded as "+".
        assertTrue(searched.get(2), searched.get(2).endsWith("q=statin+therapy"));
    }

    @Test
    public void aQueryWithoutHitsOffersACloseWordThatSearchesAgain() throws Exception {
        SearchActivity search = openSearch();
        SearchView box = (SearchView) search.getSupportActionBar().getCustomView();
        // The misspelled query has no hits, so the suggestions list shows the close word with its
        // count of hits.
        box.setQuery("hypertensoin", true);
        View root = search.getWindow().getDecorView();
        assertEquals(List.of("hypertension (1)"), shown(root, R.id.lvSuggest, R.id.tvSuggest, 1));

        ((RecyclerView) root.findViewById(R.id.lvSuggest)).getChildAt(0).performClick();
        // Tapping the suggestion runs a search for that word and puts it into the box.
        assertEquals(List.of("Hypertension control in primary care"), shown(root, R.id.lvSearch, R.id.tvTitle, 1));
        assertEquals("hypertension", box.getQuery().toString());
    }

    @Test
    public void anEmptyQuerySearchesNothing() throws Exception {
        SearchActivity search = openSearch();
        SearchView box = (SearchView) search.getSupportActionBar().getCustomView();
        // Submitting an empty query must create no results fragment.
        box.setQuery("", true);
        Session.idleUntil(() -> true);
        assertNull(search.getSupportFragmentManager().findFragmentByTag("searchfragment"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheSearchBoxOpensTheResultsDialog() throws Exception {
        HomeActivity home = Session.start(HomeActivity.class).get();
        SearchView box = home.findViewById(R.id.action_search);
        // setIconified(false) expands the collapsed SearchView so that a query can be set and
        // submitted in it.
        box.setIconified(false);
        box.setQuery("telehealth", true);
        Session.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("searchfragment") != null);
        SearchFragment dialog = (SearchFragment) home.getSupportFragmentManager().findFragmentByTag("searchfragment");
        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals(List.of("What we learned from a decade of telehealth"), shown(root, R.id.lvSearch, R.id.tvTitle, 1));

        ((RecyclerView) root.findViewById(R.id.lvSearch)).getChildAt(0).performClick();
        // The dialog belongs to the home screen, so the article start is read from home's shadow.
        assertEquals("900105", shadowOf(home).getNextStartedActivity().getStringExtra("articleid"));
    }
}
