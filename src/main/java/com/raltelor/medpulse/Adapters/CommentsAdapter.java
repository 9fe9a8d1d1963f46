/*
 * Feeds a RecyclerView with comment threads: each row holds one top-level comment, and its replies
 * are built recursively as indented nested views. When the discussion spans more than one page, a
 * trailing load-more row fetches older pages one at a time through a shared LiveFyreClient. Each
 * fetched page is appended to the list, and the page index counts down until the row disappears.
 * Like buttons toggle a like through the same client and then mirror the change in the comment's
 * local annotation list, which is what the like count shows. Reply buttons ask the fragment
 * listener to open the comments screen for that comment.
 */
package com.raltelor.medpulse.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.LiveFyre.LiveFyreClient;
import com.raltelor.medpulse.Models.Comment;
import com.raltelor.medpulse.Models.CommentUser;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.HtmlSpanConverter;
import com.raltelor.medpulse.Utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for recyclerview to manage comments
 */

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first view holder
     * exists; toasts and view building rely on it.
     */
    Context mContext;
    List<Comment> mComments;
    final IFragmentListener mFragmentListener;
    /**
     * Id of the current commenter, compared case-insensitively with author ids to detect the
     * user's own comments and likes.
     */
    final String mCommentUser;
    final int mPages;
    int mCurrentPage = 0;
    LiveFyreClient mLiveFyreClient;
    String basePath;

    /**
     * Swaps the backing list without any change notification; later binds and counts use the new
     * list.
     */
    public void setComments(List<Comment> comments) {
        mComments = comments;
    }

    public CommentsAdapter(List<Comment> comments, IFragmentListener fragmentListener, String commentUser, int pages, String basePath) {
        mComments = comments;
        mFragmentListener = fragmentListener;
        mCommentUser = commentUser;
        mPages = pages;
        // The page index counts down from the last page. With pages = 3 it starts at 2: the first
        // load-more asks for page 1, the second for page 0, after which mCurrentPage becomes -1
        // and the extra row is gone.
        mCurrentPage = mPages - 1;
        this.basePath = basePath;

    }

    /**
     * Lazily creates one client shared by every view holder; synchronized so concurrent first
     * calls cannot build two.
     */
    private synchronized LiveFyreClient getmLiveFyreClient() {
        if (mLiveFyreClient == null) {
            mLiveFyreClient = new LiveFyreClient();
        }
        return mLiveFyreClient;
    }


    @Override
    public int getItemViewType(int position) {
        // Type 1 is the load-more row at position mComments.size(); a single-page discussion never
        // uses it.
        if (mPages > 1) {
            if (position < mComments.size()) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }



    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;



        // Captured here because the adapter is constructed without a Context.
        mContext = parent.getContext();
        if (viewType == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.comment_list_item, parent, false);
            return new ViewHolder(view, viewType);

        } else {

            view = LayoutInflater.from(mContext).inflate(R.layout.comment_load_item, parent, false);
            return new ViewHolder(view, viewType);
        }

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The load-more row falls outside the list and needs no binding; its click handling was
        // set in the ViewHolder constructor.
        if (mComments != null && mComments.size() > position) {
            Comment comment = mComments.get(position);
            holder.bindComment(comment);
        }
    }


    @Override
    public int getItemCount() {
        // One extra row is counted while pages remain; with a null list that row is the only item.
        if (mPages > 1 && mCurrentPage >= 0) {
            return (mComments != null) ? mComments.size() + 1 : 1;
        } else {
            return (mComments != null) ? mComments.size() : 0;
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtLoadMore;
        LinearLayout layout;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            // Only comment rows set the container, and only load-more rows set the text and
            // listener, so the other set of fields stays null.
            if (viewType == 0) {
                layout = (LinearLayout) itemView.findViewById(R.id.llCommentsContainer);

            } else {
                txtLoadMore = (TextView) itemView.findViewById(R.id.txtLoadMore);
                final View progrssBar = itemView.findViewById(R.id.progressBar1);
                txtLoadMore.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (Utilities.isNetworkAvailable()) {
                            progrssBar.setVisibility(View.VISIBLE);
                            // One page request at a time: a second tap waits for the answer.
                            txtLoadMore.setEnabled(false);
                            // Requests the page before mCurrentPage; on success the results are
                            // appended after the loaded comments, so mComments must be modifiable.
                            getmLiveFyreClient().getPagedItem(basePath, mCurrentPage - 1, new ICallbackEvent<List<Comment>, String>() {
                                @Override
                                public void onError(String pError) {
                                    progrssBar.setVisibility(View.GONE);
                                    txtLoadMore.setEnabled(true);
                                }

                                @Override
                                public void onCompleted(List<Comment> pComment) {
                                    progrssBar.setVisibility(View.GONE);
                                    txtLoadMore.setEnabled(true);
                                    mComments.addAll(pComment);
                                    notifyDataSetChanged();
                                    // Each load steps to the next older page; after page 0 this
                                    // removes the load-more row from the count.
                                    mCurrentPage = mCurrentPage > 1 ? mCurrentPage - 1 : -1;
                                }
                            });
                        } else {
                            // Offline taps only show a toast and leave the row as it was.
                            MedpulseException ex = new MedpulseException(mContext.getString(R.string.error_connection_required));
                            ex.showToast(mContext, Toast.LENGTH_LONG);
                        }

                    }
                });

            }
        }

        /**
         * Each bind rebuilds the whole thread, so a recycled holder never keeps views of the
         * comment it showed before.
         */
        public void bindComment(final Comment pComment) {
            if (pComment != null) {
                // Built before clearing because createCommentView does not attach the top view
                // when given the holder's own container; it is added here after the old views are
                // removed.
                LinearLayout linearLayout = createCommentView(pComment, layout);
                layout.removeAllViews();
                layout.addView(linearLayout);
            }
        }


        private LinearLayout createCommentView(final Comment pComment, LinearLayout pParent) {
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The indent in pixels is 30 per level for levels below 4, so level 2 gets 60; deeper
            // levels get none. Margins are relative to the enclosing comment view, so nested
            // offsets add up.
            if (pComment.Level < 4) {
                layoutparams.setMargins(pComment.Level * 30, 10, 0, 20);

            } else {
                layoutparams.setMargins(0, 10, 0, 20);

            }
            linearLayout.setLayoutParams(layoutparams);
            linearLayout.setPadding(0, 0, 0, 0);
            linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.backcolor));
            // Inflated with no parent, so the layout root's own layout params are not applied; the
            // wrapping LinearLayout sets size and margins.
            View container = LayoutInflater.from(mContext).inflate(R.layout.comment_layout, null);

            linearLayout.addView(container);
            TextView tvAuthor = (TextView) container.findViewById(R.id.tvAuthor);
            TextView tvCredentials = (TextView) container.findViewById(R.id.tvCredentials);
            TextView tvBodyContent = (TextView) container.findViewById(R.id.tvBodyContent);
            TextView tvDate = (TextView) container.findViewById(R.id.tvDate);
            final TextView tvLikesNum = (TextView) container.findViewById(R.id.tvLikesNum);
            TextView btnReply = (TextView) container.findViewById(R.id.btnReply);
            final TextView btnLike = (TextView) container.findViewById(R.id.btnLike);


            btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    if (!Utilities.isNetworkAvailable()) {
                        MedpulseException ex = new MedpulseException(mContext.getString(R.string.error_connection_required));
                        ex.showToast(mContext, Toast.LENGTH_LONG);
                        return;
                    }

                    // Liking one's own comment is refused before any request is sent.
                    if (isUserOwnComment(pComment)) {
                        MedpulseException ex = new MedpulseException(mContext.getString(R.string.comment_is_owner_error));
                        ex.showToast(mContext, Toast.LENGTH_LONG);
                        return;
                    }
                    // Captured once so the request, the tracking beacon and the local update all
                    // agree on whether this is a like or an unlike.
                    final boolean pAlreadyLike = hasUserLikedComment(pComment);

                    if (pAlreadyLike) {
                        OmnitureManager.get().setBeacon("mp-comm", "unlike");
                    } else {
                        OmnitureManager.get().setBeacon("mp-comm", "like");
                    }
                    // Disabled until a callback runs, so a second tap cannot send a duplicate
                    // request; both callbacks re-enable it.
                    btnLike.setEnabled(false);
                    OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<String, String>());
                    getmLiveFyreClient().likeContent(pComment.Id, pComment.CollectionId, !pAlreadyLike, new ICallbackEvent<Boolean, String>() {
                        @Override
                        public void onError(String pError) {
                            MedpulseException ex = new MedpulseException("Error liking");
                            ex.showToast(mContext, Toast.LENGTH_LONG);
                            btnLike.setEnabled(true);
                        }

                        @Override
                        public void onCompleted(Boolean success) {
                            btnLike.setEnabled(true);
                            // Local annotations change only on a true result; a false result just
                            // re-enables the button.
                            if (success) {
                                onCommentLiked(pAlreadyLike, btnLike, pComment, tvLikesNum);
                            }
                        }
                    });

                }
            });
            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    Bundle bundle = new Bundle();
                    bundle.putString("CollectionId", pComment.CollectionId);
                    bundle.putString("ParentId", pComment.Id);
                    // Hands the collection id, and this comment's id as ParentId, to the comments
                    // fragment.
                    mFragmentListener.attachFragmentWithTag(Enumerations.FragmentTags.TAG_COMMENTS, bundle);
                }
            });
            try {
                // The body is wrapped in html and body tags for the span converter; if that
                // throws, the fallback keeps only the plain text and drops any formatting.
                Spanned spanned = HtmlSpanConverter.convertString(String.format("<html><body>%s</body></html>", pComment.BodyHtml));
                tvBodyContent.setText(new SpannableStringBuilder(spanned));
            } catch (Exception e) {
                tvBodyContent.setText(Html.fromHtml(pComment.BodyHtml).toString());
            }
            tvBodyContent.setLinksClickable(true);

            // URLs found in the text become links carrying the medpulseweb: scheme prefix, and the
            // movement method set below makes them tappable.
            Linkify.addLinks(tvBodyContent, Patterns.WEB_URL, "medpulseweb:");

            tvBodyContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvAuthor.setText(pComment.Author.Name);
            tvCredentials.setText(pComment.Author.getCredentials());
            // updatedAt holds seconds; multiplying by 1000L forces long arithmetic, since an int
            // product would overflow past 2,147,483 seconds.
            tvDate.setText(Utilities.getFormattedDate(pComment.updatedAt * 1000L));
            // Replies are appended to their parent's view; the top-level view is left for
            // bindComment to attach.
            if (pParent != layout) {
                pParent.addView(linearLayout);
            }

            if (pComment.Children != null && pComment.Children.size() > 0) {
                for (Comment child : pComment.Children) {
                    // Recursion in list order places each reply below its parent's content and
                    // before later siblings, to any depth.
                    createCommentView(child, linearLayout);
                }
            }
            // Runs after the children are built, but only touches this comment's own count and
            // button.
            setLikeView(pComment, tvLikesNum, btnLike);
            // Users who cannot post lose the reply button; the like button stays visible.
            if (!CommentUser.canPost()) {

                btnReply.setVisibility(View.GONE);
            }
            return linearLayout;
        }

        private void onCommentLiked(boolean pAlreadyLike, TextView btnLike, Comment pComment, TextView tvLikesNum) {

            // The user had liked, so this was an unlike: the first annotation whose author id
            // matches the user is removed, lowering the count by one.
            if (pAlreadyLike) {
                btnLike.setText(mContext.getResources().getString(R.string.comment_like));

                Comment.Annotation annotationToRemove = null;
                if (pComment.Annotations != null) {
                    for (Comment.Annotation an : pComment.Annotations) {
                        if (!Extensions.IsNullOrEmpty(an.Author.AuthorId) &&
                                an.Author.AuthorId.equalsIgnoreCase(mCommentUser)) {
                            annotationToRemove = an;
                            break;
                        }
                    }
                    if (annotationToRemove != null) {
                        pComment.Annotations.remove(annotationToRemove);

                    }
                }
            } else {
                btnLike.setText(mContext.getResources().getString(R.string.comment_unlike));

                // A like adds an annotation authored by the user, creating the list if needed, so
                // the count and hasUserLikedComment see it at once.
                pComment.Annotations = (pComment.Annotations == null) ? new ArrayList<Comment.Annotation>() : pComment.Annotations;
                Comment.Annotation annotation = new Comment.Annotation();
                annotation.TargetId = pComment.Id;
                annotation.Author = new Comment.Author();
                annotation.Author.AuthorId = mCommentUser;
                pComment.Annotations.add(annotation);
            }
            setLikeView(pComment, tvLikesNum, btnLike);
        }

        private void setLikeView(Comment pComment, TextView tvLikesNum, TextView btnLike) {
            // The like count is the number of annotations: 1 uses the singular string, 3 fills the
            // plural string with 3, and an empty or null list hides the count.
            if (pComment.Annotations != null && pComment.Annotations.size() > 0) {
                tvLikesNum.setVisibility(View.VISIBLE);
                if (pComment.Annotations.size() == 1) {
                    tvLikesNum.setText(String.format(mContext.getResources().getString(R.string.comment_singular_number_of_likes), 1));
                } else {
                    tvLikesNum.setText(String.format(mContext.getResources().getString(R.string.comment_number_of_likes), pComment.Annotations.size()));
                }
            } else {
                tvLikesNum.setVisibility(View.GONE);
            }
            // Only switches to the unlike text; the like text comes from the freshly inflated
            // layout, or from onCommentLiked before this call.
            if (hasUserLikedComment(pComment)) {
                btnLike.setText(mContext.getResources().getString(R.string.comment_unlike));
            }
        }

        /**
         * True when any annotation's author id matches the user case-insensitively; ids flagged by
         * Extensions.IsNullOrEmpty are skipped.
         */
        private boolean hasUserLikedComment(Comment pComment) {
            if (pComment.Annotations != null) {
                for (Comment.Annotation an : pComment.Annotations) {
                    if (!Extensions.IsNullOrEmpty(an.Author.AuthorId) &&
                            an.Author.AuthorId.equalsIgnoreCase(mCommentUser)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Applies the same matching rule to the comment's own author.
         */
        private boolean isUserOwnComment(Comment pComment) {

            return !Extensions.IsNullOrEmpty(pComment.Author.AuthorId) &&
                    pComment.Author.AuthorId.equalsIgnoreCase(mCommentUser);
        }

    }


}
