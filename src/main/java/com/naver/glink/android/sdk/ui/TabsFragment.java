/*
 * Builds the cafe's two tabs in one layout: home is a list view and profile is a panel, and only
 * one is visible at a time. Tapping a row adds an ArticleFragment over tab_content on the child
 * back stack. Selecting a tab clears that stack first, then reloads the chosen tab from the
 * server. articleIds is filled in the same loop as the list's subjects, so a row's position
 * indexes its article id. Joining sends the join request and then reloads the logged-in profile.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Requests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The cafe's tabs: home lists the cafe's articles, one opens in the tab on its back stack; profile
 * shows a member, and lets the one logged in join the cafe.
 */
public class TabsFragment extends Fragment {
  private ListView articles;
  private View profile;
  private TextView profileName;
  private View join;
  private final List<Integer> articleIds = new ArrayList<>();

  public static class Tab {
    public enum Type {
      HOME, PROFILE
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_tabs, container, false);
    articles = view.findViewById(R.id.article_list);
    profile = view.findViewById(R.id.profile);
    profileName = view.findViewById(R.id.profile_name);
    join = view.findViewById(R.id.join);
    view.findViewById(R.id.tab_home).setOnClickListener(v -> selectTab(Tab.Type.HOME));
    view.findViewById(R.id.tab_profile).setOnClickListener(v -> selectTab(Tab.Type.PROFILE));
    // The article opens inside the tab content on the child back stack, so goBack and
    // clearBackStack remove it.
    articles.setOnItemClickListener((parent, item, position, id) -> getChildFragmentManager().beginTransaction()
        .add(R.id.tab_content, ArticleFragment.newInstance(articleIds.get(position)))
        .addToBackStack(null).commit());
    join.setOnClickListener(v -> joinCafe());
    // Home loads on every view creation, so the article list is requested each time the view is
    // built.
    showHome();
    return view;
  }

  public void selectTab(Tab.Type type) {
    // Any open article is popped first, so the tab shows its own content.
    clearBackStack();
    if (type == Tab.Type.PROFILE) {
      // A null userId means the logged-in member, which is the only case that can show join.
      showProfile(null, false);
    } else {
      showHome();
    }
  }

  private void showHome() {
    profile.setVisibility(View.GONE);
    articles.setVisibility(View.VISIBLE);
    Requests.articlesRequest().execute(getActivity(), new RequestListener<Response>() {
      @Override
      public void onSuccess(Response response) {
        List<String> subjects = new ArrayList<>();
        // Cleared before refilling, so positions line up with the new subjects.
        articleIds.clear();
        try {
          // returnValue holds the list as JSON text. For example, [{"id":5,"subject":"Hi"}] gives
          // one row "Hi" that opens article 5.
          JSONArray list = new JSONArray(response.returnValue);
          for (int i = 0; i < list.length(); i++) {
            JSONObject article = list.getJSONObject(i);
            articleIds.add(article.getInt("id"));
            subjects.add(article.getString("subject"));
          }
        } catch (JSONException e) {
          // A malformed list adds one retry message row after any rows already read.
          subjects.add(getString(R.string.retry_after_a_while_message));
        }
        // A new adapter on each load replaces all old rows.
        articles.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, subjects));
      }
    });
  }

  public void goBack() {
    getChildFragmentManager().popBackStack();
  }

  public void clearBackStack() {
    // A null name with INCLUSIVE pops every entry on the child stack, leaving only the tab's own
    // views.
    getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  /** A member's profile (the one logged in when userId is null); isWriter marks an article's writer. */
  public void showProfile(final String userId, final boolean isWriter) {
    articles.setVisibility(View.GONE);
    profile.setVisibility(View.VISIBLE);
    // Join stays hidden until the answer shows that the logged-in member is not yet in the cafe.
    join.setVisibility(View.GONE);
    Requests.profileRequest(userId).execute(getActivity(), new RequestListener<Responses.ProfileResponse>() {
      @Override
      public void onSuccess(Responses.ProfileResponse response) {
        // isWriter picks profile_writer over profile; both are formatted with the nickname, then
        // the article count.
        profileName.setText(getString(isWriter ? R.string.profile_writer : R.string.profile,
            response.nickname, response.articleCount));
        join.setVisibility(userId == null && !response.isCafeMember ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onFailure(Responses.ProfileResponse response, VolleyError error) {
        // With no server message, a network error text is shown in place of the name.
        profileName.setText(response != null && response.hasErrorMessage()
            ? response.getError().errorMessage : getString(R.string.network_error));
      }
    });
  }

  private void joinCafe() {
    Requests.joinRequest().execute(getActivity(), new RequestListener<Responses.SuccessResponse>(true) {
      @Override
      public void onSuccess(Responses.SuccessResponse response) {
        // Reloading the own profile hides join again once the server reports membership.
        showProfile(null, false);
      }

      @Override
      public void onFailure(Responses.SuccessResponse response, VolleyError error) {
        Alerts.showMessage(getFragmentManager(), response != null && response.hasErrorMessage()
            ? response.getError().errorMessage : getString(R.string.retry_after_a_while_message));
      }
    });
  }
}
