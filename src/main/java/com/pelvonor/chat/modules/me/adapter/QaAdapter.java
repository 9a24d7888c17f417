/*
 * Shows one quiz question per ViewPager page, with its options listed through an AnswerAdapter,
 * and gathers the answers to send for marking. Each page builds two JSON objects of its own. One
 * holds the chosen option texts for display, and the other holds the option ids for the request.
 * The next button appends this page's id object to the list that all pages share and tells the
 * listener to move forward. The back button removes an entry and moves back. Commit copies the
 * list into a request keyed by index, sends it to exam/mark, and on success opens
 * KpiResultActivity and finishes the activity. setListener must be called before back or next is
 * tapped, since both call the listener directly.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.Question;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.me.KpiResultActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QaAdapter extends PagerAdapter {
    /**
     * Questions to show, one page each. setMlist replaces the reference itself rather than copying
     * it.
     */
    private List<Question> mlist;
    private Activity mContext;
    /**
     * Request body filled at commit time. Each call to instantiateItem replaces it with a new
     * empty object.
     */
    JSONObject jsonObject;
    /**
     * Answer-id objects in the order the user moved forward through the pages. When moving one
     * page at a time, index i holds the answer for question i.
     */
    List list = new ArrayList<>();
    /**
     * Receives the index of the page to show after back or next is tapped.
     */
    public interface Listener{
        void itemClick(int position);
    }
    private Listener listener;
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    public QaAdapter(Activity context) {
        mContext = context;
        mlist = new ArrayList<>();
    }

    /**
     * notifyDataSetChanged makes the pager read getCount again and rebuild its pages.
     */
    public void setMlist(List<Question> mlist) {
        this.mlist = mlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Falls back to the container's context when the adapter was built with a null activity.
        if (mContext == null) {
            mContext = (Activity) container.getContext();
        }
        // Both objects are captured by this page's listeners, so each page keeps its own selection
        // between taps.
        final JSONObject answer = new JSONObject();
        final JSONObject answer_id = new JSONObject();

        jsonObject = new JSONObject();
        FullContentView mFullContentView = new FullContentView();
        View view = initFullNews(mFullContentView);
        // Numbers the title from 1, so position 0 with title "Q" shows "1.Q".
        mFullContentView.questionName.setText((position + 1) + "." + mlist.get(position).getTitle());
        // The first page has no back button and, unless it is also the last, no commit. The last
        // page has no next button, and commit shows but stays disabled until an answer is chosen.
        if (position==0){
            mFullContentView.tvLeft.setVisibility(View.GONE);
            mFullContentView.llCommit.setVisibility(View.GONE);
        }
        if (position==mlist.size()-1){
            mFullContentView.tvRight.setVisibility(View.GONE);
            mFullContentView.llCommit.setVisibility(View.VISIBLE);
            mFullContentView.llCommit.setEnabled(false);
            mFullContentView.tvCommit.setEnabled(false);
        }
        mFullContentView.answerAdapter.setData(mlist.get(position).getOption(),mlist.get(position).getType());
        mFullContentView.recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mFullContentView.recyclerView.setAdapter(mFullContentView.answerAdapter);
        // Next starts unclickable. It becomes clickable once an answer is shown in currAnswer.
        mFullContentView.tvRight.setClickable(false);
        mFullContentView.tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops entry position-1, which is the answer stored when the user left the
                // previous page, so that answer is stored again on the next forward move. On page
                // 2 the list holds entries 0 and 1, and back removes entry 1.
                list.remove(position-1);
                listener.itemClick(position-1);
            }
        });
        // Runs on every option tap and rewrites qid each time before updating the selection.
        mFullContentView.answerAdapter.setListener(new AnswerAdapter.GetAnswer() {
            @Override
            public void itemListener( boolean is_checked, String aid, String aid_text,int optionPosition) {
                try {
                    answer.put("qid",mlist.get(position).getQuestionId());
                    answer_id.put("qid",mlist.get(position).getQuestionId());

                    // Type "1" is single choice: the tapped option replaces any earlier one, and
                    // singleChoose gets the tapped index.
                    if ("1".equals(mlist.get(position).getType())){//单选
                        answer.put("aid",aid_text);
                        answer_id.put("aid",aid);
                        mFullContentView.answerAdapter.singleChoose(optionPosition);
                        mFullContentView.currAnswer.setText(answer.optString("aid"));
                    } else {//多选
                        if (is_checked) {

                            // The first checked option is stored without a separator. After that,
                            // texts are concatenated and ids are joined with commas. Checking id 3
                            // "A" and then id 7 "C" gives "AC" and "3,7".
                            if(TextUtils.isEmpty(answer.optString("aid"))){
                                answer.put("aid",aid_text);
                                answer_id.put("aid",aid);
                            }else{
                                answer.put("aid",answer.optString("aid")+aid_text);
                                answer_id.put("aid",answer_id.optString("aid")+","+aid);
                            }

                        } else {
                            // String.replace removes every occurrence of the option text from the
                            // stored text.
                            answer.put("aid",  answer.optString("aid" ).replace(aid_text,""));

                            // Removes the exact id from the comma list, so no stray comma
                            // is left. Unchecking 3 from "3,7" leaves "7".
                            if (answer_id.optString("aid").contains(aid+",")){
                            answer_id.put("aid",  removeId(answer_id.optString("aid" ), aid));
                            } else if (answer_id.optString("aid").contains(","+aid)){
                                answer_id.put("aid",  removeId(answer_id.optString("aid" ), aid));

                            }else{
                                answer_id.put("aid",  removeId(answer_id.optString("aid" ), aid));

                            }

                        }

                            // Splits the stored text into single characters and sorts them, then
                            // strips the brackets from List.toString. So "CA" is shown as "A, C".
                            List list = new ArrayList();
                            for (int i = 0; i < answer.optString("aid").length(); i++) {

                                list.add(answer.optString("aid" ).substring(i,i+1));
                            }
                            Collections.sort(list);
                            mFullContentView.currAnswer.setText(list.toString().substring(1,list.toString().length()-1));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Next and commit follow whether currAnswer shows text, so unchecking every option
                // disables them again.
                if (!TextUtils.isEmpty(mFullContentView.currAnswer.getText().toString())) {
                    mFullContentView.tvRight.setTextColor(mContext.getResources().getColor(R.color.pink_1));
                    mFullContentView.tvRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_pink_right, 0);
                    mFullContentView.tvRight.setClickable(true);
                    mFullContentView.llCommit.setEnabled(true);
                    mFullContentView.tvCommit.setEnabled(true);
                } else {
                    mFullContentView.llCommit.setEnabled(false);
                    mFullContentView.tvRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_gray_right, 0);
                    mFullContentView.tvRight.setTextColor(mContext.getResources().getColor(R.color.gray_9));
                    mFullContentView.tvRight.setClickable(false);
                    mFullContentView.tvCommit.setEnabled(false);

                }
            }
        });
        mFullContentView.tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the clickable check, so only a page with a shown answer adds its entry
                // and moves on.
                if(!TextUtils.isEmpty(mFullContentView.currAnswer.getText().toString())){
                    list.add(answer_id);
                    listener.itemClick(position +1);
                }
            }
        });
        mFullContentView.llCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last page is never left with the next button, so its answer is appended
                // here for this submission only.
                if (position==mlist.size()-1){
                    list.add(answer_id);
                }
                // Keys are "0", "1", … in list order.
                for (int i = 0; i < list.size() ; i++) {

                    try {
                        jsonObject.putOpt(""+i,list.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Takes the appended entry back out, so the list is as it was before this tap and
                // a second tap does not add the answer twice.
                if (position==mlist.size()-1){
                    list.remove(answer_id);
                }

                // The lambda's jsonObject parameter shadows the field and holds the server
                // response.
                RequestUtil.Companion.getInstance().
                        get("exam/mark")
                        .addParam("exam", jsonObject)
                        .start((jsonObject, error) -> {
                            // On any error code other than NO_ERROR the user stays on the page and
                            // nothing is shown.
                            if (error == Request.ErrorCode.NO_ERROR) {
                            mContext.startActivity(new Intent(mContext,KpiResultActivity.class).putExtra("result",jsonObject));
                            mContext.finish();
                        }
                        return null;
                    });

            }
        });


        container.addView(view);

        return view;
    }

    /**
     * Inflates item_kpi with no parent, fills the holder with its views, and gives each page a new
     * AnswerAdapter.
     */
    private View initFullNews( FullContentView mFullContentView) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_kpi, null);
        mFullContentView.questionName = view.findViewById(R.id.question_name);
        mFullContentView.currAnswer = view.findViewById(R.id.curr_answer);
        mFullContentView.tvLeft = view.findViewById(R.id.tv_left);
        mFullContentView.tvRight = view.findViewById(R.id.tv_right);
        mFullContentView.recyclerView = view.findViewById(R.id.answer_opt);
        mFullContentView.llCommit = view.findViewById(R.id.ll_commit);
        mFullContentView.tvCommit = view.findViewById(R.id.tv_commit);
        mFullContentView.answerAdapter = new AnswerAdapter(mContext);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Removes only the first exact match from the comma list, so removing "3" from "12,3" leaves
     * "12". An absent id leaves the ids unchanged.
     */
    private static String removeId(String ids, String aid) {
        List<String> parts = new ArrayList<>(Arrays.asList(ids.split(",")));
        parts.remove(aid);
        return TextUtils.join(",", parts);
    }

    /**
     * View references for one page, shared by that page's listeners.
     */
    class FullContentView {
        TextView questionName,currAnswer,tvLeft,tvRight,tvCommit;
        RecyclerView recyclerView;
        AnswerAdapter answerAdapter;
        LinearLayout llCommit;

    }
}
