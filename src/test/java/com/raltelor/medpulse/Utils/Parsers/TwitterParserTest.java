/*
 * Passes JSON array text to the static TwitterParser.parseTwitterResult and checks the Tweet
 * getters. The tests cover display text with short links swapped for their display form, a link
 * map keyed by that display text, thumbnail and media addresses, and retweets shown as the
 * original with the retweeting user kept apart. They also check that reading stops at the first
 * entry that cannot be parsed.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.Models.Tweet;
import com.raltelor.medpulse.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TwitterParserTest {

    /** Short urls show as their display form and stay linked; the author's handle links to the profile. */
    @Test
    public void showsLinksInTheirDisplayForm() throws Exception {
        // The entities list only the t.co url, yet both @ mentions are expected to be linked.
        // Mentions are therefore found in the text itself.
        List<Tweet> tweets = TwitterParser.parseTwitterResult("[{id:'1',text:'@oncoreview Read https://t.co/a via @medpulsenews',thumbnailUrl:'a.png',"
                + "user:{name:'Medpulse',screen_name:'medpulsenews'},entities:{urls:[{url:'https://t.co/a',display_url:'mp.example/1'}]}}]");

        Tweet tweet = tweets.get(0);
        assertEquals("@oncoreview Read mp.example/1 via @medpulsenews", tweet.getDisplayTweetText().toString());
        // getLinks maps each piece of shown text to its target. For example, "mp.example/1" maps
        // back to the t.co address.
        assertEquals("https://t.co/a", tweet.getLinks().get("mp.example/1"));
        assertEquals("https://mobile.twitter.com/medpulsenews", tweet.getLinks().get("@medpulsenews"));
        assertEquals("https://mobile.twitter.com/oncoreview", tweet.getLinks().get("@oncoreview"));
        // thumbnailUrl is prefixed with Constants.THUMBNAIL_LOCATION.
        assertEquals(Constants.THUMBNAIL_LOCATION + "a.png", tweet.getTweetUtrl());
    }

    /** A retweet shows the original's text, author and media; the retweeting user is kept apart. */
    @Test
    public void showsARetweetAsTheOriginal() throws Exception {
        // The outer tweet has no text. Text, user, url entities and media all come from
        // retweeted_status.
        List<Tweet> tweets = TwitterParser.parseTwitterResult("[{id:'2',user:{name:'Medpulse',screen_name:'medpulsenews'},entities:{},"
                + "retweeted_status:{text:'Data https://t.co/b',user:{name:'Onco',screen_name:'onco'},"
                + "entities:{urls:[{url:'https://t.co/b',display_url:'mp.example/2'}],media:[{media_url:'http://img/b.png'}]}}}]");

        Tweet tweet = tweets.get(0);
        // getTweetText already carries the display form of the link.
        assertEquals("Data mp.example/2", tweet.getTweetText());
        assertEquals("Onco", tweet.getTweetAuthorName());
        assertEquals("Medpulse", tweet.getRetweetName());
        assertEquals("medpulsenews", tweet.getRetweetScreenName());
        // The image comes from the original's media_url, used as given, with no thumbnail prefix.
        assertEquals("http://img/b.png", tweet.getTweetUtrl());
    }

    /** A tweet or retweet without links keeps its text as written. */
    @Test
    public void showsTheTextOfTweetsWithoutLinks() throws Exception {
        // The first tweet has an empty urls array. The retweet's entities have no urls key at all.
        // Both must keep their text.
        List<Tweet> tweets = TwitterParser.parseTwitterResult("[{id:'1',text:'Flu season',user:{name:'Medpulse'},entities:{urls:[]}},"
                + "{id:'2',user:{name:'Medpulse',screen_name:'medpulsenews'},entities:{},"
                + "retweeted_status:{text:'Night shifts',user:{name:'Onco'},entities:{}}}]");

        assertEquals("Flu season", tweets.get(0).getDisplayTweetText().toString());
        assertEquals("Night shifts", tweets.get(1).getDisplayTweetText().toString());
    }

    /** A tweet that cannot be read ends the list; the ones before it are kept. */
    @Test
    public void keepsTheTweetsBeforeABrokenOne() throws Exception {
        // The second entry has no user or entities. The valid third entry is lost as well, so
        // parsing stops at the failure rather than skipping the bad entry.
        List<Tweet> tweets = TwitterParser.parseTwitterResult("[{id:'1',text:'a',user:{},entities:{}},{id:'2',text:'b'},{id:'3',text:'c',user:{},entities:{}}]");

        assertEquals(1, tweets.size());
        assertEquals("1", tweets.get(0).getId());
    }
}
