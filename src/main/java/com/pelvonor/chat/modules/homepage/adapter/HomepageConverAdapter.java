package com.pelvonor.chat.modules.homepage.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the default homepage backgrounds (file names). Tapping one makes it the background of
 * the current user's homepage; the screen then closes with RESULT_OK.
 */
public class HomepageConverAdapter extends RecyclerView.Adapter<HomepageConverAdapter.ViewHolder> {

    private final Context context;
    private final List<String> data = new ArrayList<>();

    public HomepageConverAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<String> backgrounds) {
        if (backgrounds == null || backgrounds.isEmpty()) {
            return;
        }
        int start = data.size();
        data.addAll(backgrounds);
        notifyItemRangeInserted(start, backgrounds.size());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.homepage_conver_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String filename = data.get(position);
        holder.image.setImageURI(OtherUtils.getFileUrl(filename));
        holder.itemView.setOnClickListener(v -> setBackground(filename));
    }

    private void setBackground(String filename) {
        PopLoading.getInstance().setText("正在设置").show(context);
        String url = ApiUtils.getApiUserSet("&uid=" + PreferenceManager.getInstance().getUserId()
                + "&key=background&value=" + filename);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(context);
            try {
                if (MySingleton.showErrorCode(context, response)) {
                    return;
                }
                ToastUtils.getInstance().showToast(context, context.getString(R.string.set_success));
                if (context instanceof Activity) {
                    ((Activity) context).setResult(Activity.RESULT_OK);
                    ((Activity) context).finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            PopLoading.getInstance().hide(context);
            MySingleton.showVolleyError(context, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.homepage_conver_image);
        }
    }
}
