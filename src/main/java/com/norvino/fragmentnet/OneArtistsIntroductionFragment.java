/*
 * Shows one artist's introduction: onCreateView reads the artist id from the arguments, turns the
 * empty-state layout's text view into a scrollable, left-aligned text area, and starts
 * loadIntroduction, whose background task fetches the text and writes it into that view when done.
 */
package com.norvino.fragmentnet;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.fragment.AttachFragment;
import com.norvino.json.ContentGson;
import com.norvino.net.ApiUrls;
import com.norvino.net.ResponseParser;
import com.norvino.util.AppUtils;
import com.norvino.util.BackgroundTask;
import com.norvino.widget.EmptyRecyclerView;

public class OneArtistsIntroductionFragment extends AttachFragment {
    /**
     * Read from the arguments in onCreateView; stays 0 when none were set.
     */
    private int artistId;
    private View rootView;
    private RelativeLayout emptyLayout;
    private ImageView emptyImage;
    private EmptyRecyclerView recyclerView;
    private TextView introText;
    private String introduction;

    private void loadIntroduction(){
        // The background step returns null on a failed fetch, a failed parse or missing content,
        // and onPostExecute turns that null into a placeholder.
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                JsonObject ret = ResponseParser.fetchJson(ApiUrls.getArtistIntroUrl(artistId));
                if (null == ret) {
                    return null;
                }
                ContentGson dto = MainApplication.getGson().fromJson(ret, ContentGson.class);
                if (dto == null || dto.getContent() == null) {
                    return null;
                }
                return dto.getContent();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The placeholder is used for null or whitespace-only text; otherwise the HTML is
                // first flattened to plain text, then passed through trimOrEmpty and Html.fromHtml
                // again before display.
                introduction = "大师简介(暂无)";
                if(s!=null && !s.trim().equals("")){
                    introduction = Html.fromHtml(s).toString();
                }
                introText.setText(Html.fromHtml(AppUtils.trimOrEmpty(introduction)));
            }
        }.execute();
    }

    /**
     * The id is stored under the artistid key, which onCreateView reads back.
     */
    public static OneArtistsIntroductionFragment newInstance(int artistId) {
        OneArtistsIntroductionFragment fragment = new OneArtistsIntroductionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("artistid", artistId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, @Nullable ViewGroup paramViewGroup, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            artistId =getArguments().getInt("artistid");
        }
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_oneartists_txt, paramViewGroup, false);
        emptyLayout = rootView.findViewById(R.id.empty);
        // The empty-state layout is reused as the content area: the list and image are hidden, and
        // its text view shows the introduction.
        emptyLayout.setVisibility(View.VISIBLE);
        recyclerView = rootView.findViewById(R.id.my_recyclerview);
        recyclerView.setVisibility(View.GONE);
        emptyImage = rootView.findViewById(R.id.iv_empty);
        emptyImage.setVisibility(View.GONE);
        introText = rootView.findViewById(R.id.iv_empty_txt);
        introText.setMovementMethod(ScrollingMovementMethod.getInstance());
        introText.scrollTo(0, 0);
        introText.setGravity(Gravity.LEFT);
        // Started only after introText is assigned, since onPostExecute writes into it.
        loadIntroduction();

        return rootView;


    }
}
