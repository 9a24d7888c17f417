package com.pelvonor.chat.modules.dynamic;

import static com.torvalia.qingshu.modules.index.FriendJobsTest.await;
import static server.Device.find;
import static com.torvalia.qingshu.modules.index.FriendJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.index.IndexDynamicFragment;
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity;
import com.pelvonor.chat.task.UploadFileTask2;
import com.pizidea.imagepicker.ui.activity.ImagesGridActivity;
import com.torvalia.qingshu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import server.AppTest;
import server.Device;

/** The moments feed (M12): tabs and topics, one user's posts, like, comment, delete, report, a post's page, publish (with a photo). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp") // a tall screen: every row of the short lists is laid out
public class FeedJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    private int me;

    private MainActivity start() {
        me = device.launchSignedIn(server.store, 1, MainActivity.class).getIntValue("uid");
        return (MainActivity) device.top();
    }

    private int user(String nickname) {
        return server.store.testUser(nickname, 2).getIntValue("uid");
    }

    /** A post someone made earlier, as dynamic/create leaves it. */
    private JSONObject post(int uid, String content, int topic, String... photos) {
        JSONObject post = new JSONObject();
        int id = server.store.dynamics.size() + 100;
        post.put("id", id);
        post.put("uid", uid);
        post.put("content", content);
        post.put("photos", new JSONArray(Arrays.asList((Object[]) photos)));
        post.put("topic_id", topic);
        post.put("created_at", System.currentTimeMillis() / 1000 - 600 + id);
        post.put("likes", new JSONArray());
        post.put("comments", new JSONArray());
        server.store.dynamics.put(id, post);
        return post;
    }

    private JSONObject comment(JSONObject post, int uid, String content) {
        JSONObject comment = new JSONObject();
        comment.put("id", post.getIntValue("id") * 100 + post.getJSONArray("comments").size() + 1);
        comment.put("uid", uid);
        comment.put("content", content);
        comment.put("created_at", System.currentTimeMillis() / 1000);
        post.getJSONArray("comments").add(comment);
        return comment;
    }

    /** The feed fragment, which no screen hosts, shown over the app's main screen. */
    private IndexDynamicFragment openFeed(MainActivity main) {
        IndexDynamicFragment feed = new IndexDynamicFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        device.pump();
        return feed;
    }

    private void tapMenu(String text) {
        assertTrue(device.runUntil(() -> device.dialog() != null && find(device.dialog().getWindow().getDecorView(), text) != null, WAIT));
        find(device.dialog().getWindow().getDecorView(), text).performClick();
        device.pump();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void feedTabsShowHotFollowedAndLatestPostsWithTheTopics() {
        MainActivity main = start();
        int star = user("阿星"), other = user("阿月");
        server.store.follows.add(me + ":" + star);
        server.store.dynamicTopics.put(7, "周末去哪儿");
        JSONObject hot = post(other, "很多人喜欢的动态", 0);
        hot.getJSONArray("likes").add(new JSONArray(Arrays.asList(star, 1L)));
        post(star, "关注的人的动态", 7);

        View feed = openFeed(main).getView();
        await(device, feed, "很多人喜欢的动态");
        await(device, feed, "周末去哪儿");
        find(feed, "关注").performClick();
        View followed = row(await(device, feed, "关注的人的动态"));
        assertNull(find((View) followed.getParent(), "很多人喜欢的动态"));
    }

    @Test
    public void aTopicPageShowsItsHotAndLatestPosts() {
        MainActivity main = start();
        int a = user("阿花"), b = user("阿草");
        server.store.dynamicTopics.put(3, "相亲故事");
        JSONObject liked = post(a, "话题里的热门", 3);
        liked.getJSONArray("likes").add(new JSONArray(Arrays.asList(b, 1L)));
        post(b, "话题里的新动态", 3);
        post(b, "别的动态", 0);

        View feed = openFeed(main).getView();
        await(device, feed, "相亲故事").performClick();
        DynamicTopicActivity topic = device.waitFor(DynamicTopicActivity.class, WAIT);
        assertNotNull(topic);
        assertEquals("相亲故事", ((android.widget.TextView) topic.findViewById(R.id.dynamic_topic_title)).getText().toString());
        await(device, root(topic), "2人参与");
        androidx.viewpager.widget.ViewPager pager = topic.findViewById(R.id.viewPager);
        View hot = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertTrue(device.runUntil(() -> above(hot, "话题里的热门", "话题里的新动态"), WAIT));
        assertNull(find(hot, "别的动态"));

        pager.setCurrentItem(1);
        // the page as it is shown at each check (its view may be made again as the pager settles)
        assertTrue(device.runUntil(() -> {
            View latest = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
            return latest != null && above(latest, "话题里的新动态", "话题里的热门");
        }, WAIT));
    }

    /** The list shows both posts, the first one's row above the other's. */
    private static boolean above(View list, String first, String then) {
        View upper = find(list, first), lower = find(list, then);
        return upper != null && lower != null && row(upper).getTop() < row(lower).getTop();
    }

    @Test
    public void meTabOpensMyPostsAndPublishesANewOne() {
        MainActivity main = start();
        int other = user("阿林");
        post(me, "我以前的动态", 0);
        post(other, "别人的动态", 0);

        main.findViewById(R.id.meTab).performClick();
        device.pump();
        main.findViewById(R.id.dynamic).performClick();
        DynamicActivity mine = device.waitFor(DynamicActivity.class, WAIT);
        assertNotNull(mine);
        await(device, root(mine), "我以前的动态");
        assertNull(find(root(mine), "别人的动态"));

        mine.findViewById(R.id.addDynamic).performClick();
        DynamicAddActivity add = device.waitFor(DynamicAddActivity.class, WAIT);
        assertNotNull(add);
        add.findViewById(R.id.dynamic_add_publish).performClick();
        assertEquals("写点什么或者选几张图片吧", Device.toast());
        ((EditText) add.findViewById(R.id.dynamic_add_content)).setText("今天天气很好");
        add.findViewById(R.id.dynamic_add_publish).performClick();
        assertNotNull(device.waitFor(DynamicActivity.class, WAIT));
        assertTrue(server.store.dynamics.values().stream().anyMatch(p -> p.getIntValue("uid") == me
                && "今天天气很好".equals(p.getString("content"))));
        await(device, root(mine), "今天天气很好");
    }

    /** From the Me tab to the publish screen, with a picture on the phone picked in the system's chooser. */
    private DynamicAddActivity pickPhotoToPublish(MainActivity main) throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File beach = new File(pictures, "beach.png");
        Bitmap shot = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(beach)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        main.findViewById(R.id.meTab).performClick();
        device.pump();
        main.findViewById(R.id.dynamic).performClick();
        DynamicActivity mine = device.waitFor(DynamicActivity.class, WAIT);
        mine.findViewById(R.id.addDynamic).performClick();
        DynamicAddActivity add = device.waitFor(DynamicAddActivity.class, WAIT);
        RecyclerView picked = add.findViewById(R.id.dynamic_add_photos);
        assertTrue(device.runUntil(() -> picked.getChildCount() == 1, WAIT));
        picked.getChildAt(0).performClick();
        // the system's chooser, where the user picks the picture from the phone's gallery
        ImagesGridActivity chooser = device.waitFor(ImagesGridActivity.class, WAIT);
        assertNotNull(chooser);
        Intent gallery = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), null);
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(beach)));
        assertNotNull(device.waitFor(DynamicAddActivity.class, WAIT));
        assertTrue(device.runUntil(() -> picked.getChildCount() == 2, WAIT));
        return add;
    }

    private JSONObject publish(DynamicAddActivity add, String content) {
        ((EditText) add.findViewById(R.id.dynamic_add_content)).setText(content);
        add.findViewById(R.id.dynamic_add_publish).performClick();
        assertNotNull(device.waitFor(DynamicActivity.class, WAIT));
        JSONObject post = server.store.dynamics.values().stream()
                .filter(p -> content.equals(p.getString("content"))).findFirst().orElse(null);
        assertNotNull(post);
        assertEquals(1, post.getJSONArray("photos").size());
        return post;
    }

    @Test
    public void publishesAPostWithAPhotoPickedFromThePhone() throws Exception {
        JSONObject post = publish(pickPhotoToPublish(start()), "海边的照片");
        String name = post.getJSONArray("photos").getString(0);
        byte[] uploaded = server.store.files.get(name);
        assertNotNull(uploaded);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(uploaded)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        assertEquals("user/" + md5 + ".jpg", name);
        View row = row(await(device, root(device.top()), "海边的照片"));
        RecyclerView photos = row.findViewById(R.id.dynamic_photo_list);
        assertTrue(device.runUntil(() -> photos.getChildCount() == 1, WAIT));
    }

    @Test
    public void aPhotoTheServerAlreadyHasIsNotSentAgain() throws Exception {
        DynamicAddActivity add = pickPhotoToPublish(start());
        File[] pickedFiles = new File(AppHelper.getLBImgCachePathDir()).listFiles((dir, file) -> file.startsWith("pick_"));
        Arrays.sort(pickedFiles);
        String name = UploadFileTask2.getFileName("user", pickedFiles[pickedFiles.length - 1].getPath());
        byte[] had = {1, 2, 3};
        server.store.files.put(name, had);

        JSONObject post = publish(add, "又是这张照片");
        assertEquals(name, post.getJSONArray("photos").getString(0));
        assertTrue(had == server.store.files.get(name));
        assertTrue(server.store.uploadKeys.isEmpty());
    }

    @Test
    public void aPostsPhotosOpenInTheViewerAndItsVideoInThePlayer() {
        MainActivity main = start();
        int other = user("阿云");
        post(other, "两张照片", 0, "photo/a.jpg", "photo/b.jpg");
        JSONObject video = post(other, "一段视频", 0);
        JSONObject clip = new JSONObject();
        clip.put("url", "video/clip.mp4");
        clip.put("cover", "video/clip.jpg");
        clip.put("length", "65000");
        video.put("video", clip);

        View feed = openFeed(main).getView();
        View photoRow = row(await(device, feed, "两张照片"));
        RecyclerView photos = photoRow.findViewById(R.id.dynamic_photo_list);
        assertTrue(device.runUntil(() -> photos.getChildCount() == 2, WAIT));
        photos.getChildAt(1).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        assertTrue(Device.texts(device.dialog().getWindow().getDecorView()).contains("2/2"));
        device.dialog().dismiss();

        View videoRow = row(await(device, feed, "一段视频"));
        assertEquals("01:05", ((android.widget.TextView) videoRow.findViewById(R.id.dynamic_video_length)).getText().toString());
        videoRow.findViewById(R.id.dynamic_video).performClick();
        PrivateVideoPlayerActivity player = device.waitFor(PrivateVideoPlayerActivity.class, WAIT);
        assertNotNull(player);
    }

    @Test
    public void aPostsPageShowsItsCommentsWithRepliesAndRepliesToOne() {
        MainActivity main = start();
        int author = user("阿木"), fan = user("阿水");
        JSONObject post = post(author, "有评论的动态", 0);
        JSONObject first = comment(post, fan, "第一条评论");
        JSONObject reply = comment(post, author, "作者的回复");
        reply.put("parent_id", first.getIntValue("id"));
        reply.put("to_uid", fan);

        View feed = openFeed(main).getView();
        await(device, feed, "有评论的动态").performClick();
        DynamicDetailActivity detail = device.waitFor(DynamicDetailActivity.class, WAIT);
        assertNotNull(detail);
        await(device, root(detail), "有评论的动态");
        await(device, root(detail), "阿木: 作者的回复");
        await(device, root(detail), "第一条评论").performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.custom_input_text) != null, WAIT));
        ((EditText) device.dialog().findViewById(R.id.custom_input_text)).setText("我也同意");
        device.dialog().findViewById(R.id.custom_input_send).performClick();
        assertTrue(device.runUntil(() -> post.getJSONArray("comments").size() == 3, WAIT));
        JSONObject mine = post.getJSONArray("comments").getJSONObject(2);
        assertEquals(first.getIntValue("id"), mine.getIntValue("parent_id"));
        assertEquals(fan, mine.getIntValue("to_uid"));
        await(device, root(detail), "用户" + me + ": 我也同意");
    }

    @Test
    public void likeCommentAndDeleteOnAPostsPage() {
        MainActivity main = start();
        int other = user("阿海");
        JSONObject theirs = post(other, "别人的动态", 0);
        comment(theirs, other, "沙发");
        JSONObject mine = post(me, "我的动态", 0);

        View feed = openFeed(main).getView();
        View row = row(await(device, feed, "别人的动态"));
        row.findViewById(R.id.dynamic_like).performClick();
        assertTrue(device.runUntil(() -> theirs.getJSONArray("likes").size() == 1, WAIT));
        assertTrue(device.runUntil(() -> "1".contentEquals(((android.widget.TextView) row(find(feed, "别人的动态"))
                .findViewById(R.id.dynamic_like)).getText()), WAIT));

        row(find(feed, "别人的动态")).findViewById(R.id.dynamic_comment).performClick();
        DynamicDetailActivity detail = device.waitFor(DynamicDetailActivity.class, WAIT);
        assertNotNull(detail);
        await(device, root(detail), "沙发");
        detail.findViewById(R.id.rl_comment).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        ((EditText) device.dialog().findViewById(R.id.custom_input_text)).setText("说得好");
        device.dialog().findViewById(R.id.custom_input_send).performClick();
        assertTrue(device.runUntil(() -> theirs.getJSONArray("comments").size() == 2, WAIT));
        assertEquals("说得好", theirs.getJSONArray("comments").getJSONObject(1).getString("content"));
        View myComment = await(device, root(detail), "说得好");

        // a tap on my own comment offers to delete it
        myComment.performClick();
        tapMenu("删除");
        assertTrue(device.runUntil(() -> theirs.getJSONArray("comments").size() == 1, WAIT));
        detail.finish();
        device.waitFor(MainActivity.class, WAIT);

        row(await(device, feed, "我的动态")).findViewById(R.id.dynamic_more).performClick();
        tapMenu("删除");
        assertTrue(device.runUntil(() -> !server.store.dynamics.containsKey(mine.getIntValue("id")), WAIT));
        assertTrue(device.runUntil(() -> find(feed, "我的动态") == null, WAIT));
    }

    /**
     * The rules the feed rests on: a second like takes the first back; a blacklisted author's
     * posts stay out of the feed; a post deleted meanwhile says so when its page is opened.
     */
    @Test
    public void aSecondLikeTakesItBackBlacklistedPostsAreHiddenAndADeletedPostSaysSo() {
        MainActivity main = start();
        int other = user("阿雪"), blocked = user("阿黑");
        JSONObject theirs = post(other, "点赞两次的动态", 0);
        JSONObject gone = post(other, "稍后删除的动态", 0);
        post(blocked, "拉黑的人的动态", 0);
        server.store.blacklist.add(me + ":" + blocked);

        View feed = openFeed(main).getView();
        View row = row(await(device, feed, "点赞两次的动态"));
        assertNull(find(feed, "拉黑的人的动态"));
        row.findViewById(R.id.dynamic_like).performClick();
        assertTrue(device.runUntil(() -> theirs.getJSONArray("likes").size() == 1, WAIT));
        assertTrue(device.runUntil(() -> "1".contentEquals(likes(feed, "点赞两次的动态")), WAIT));
        row(find(feed, "点赞两次的动态")).findViewById(R.id.dynamic_like).performClick();
        assertTrue(device.runUntil(() -> theirs.getJSONArray("likes").isEmpty(), WAIT));
        assertTrue(device.runUntil(() -> "0".contentEquals(likes(feed, "点赞两次的动态")), WAIT));

        server.store.dynamics.remove(gone.getIntValue("id"));
        row(await(device, feed, "稍后删除的动态")).findViewById(R.id.dynamic_content).performClick();
        assertNotNull(device.waitFor(DynamicDetailActivity.class, WAIT));
        assertTrue(device.runUntil(() -> "动态已删除".equals(Device.toast()), WAIT));
    }

    private static CharSequence likes(View feed, String content) {
        View text = find(feed, content);
        return text == null ? "" : ((android.widget.TextView) row(text).findViewById(R.id.dynamic_like)).getText();
    }

    @Test
    public void reportAPostNeedsAReason() {
        MainActivity main = start();
        int other = user("阿山");
        JSONObject theirs = post(other, "要举报的动态", 0);

        View feed = openFeed(main).getView();
        row(await(device, feed, "要举报的动态")).findViewById(R.id.dynamic_more).performClick();
        tapMenu("举报");
        assertTrue(device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.pop_report_submit) != null, WAIT));
        android.app.Dialog report = device.dialog();
        report.findViewById(R.id.pop_report_submit).performClick();
        assertEquals(main.getString(R.string.pop_report_choose_reason), Device.toast());
        android.widget.RadioGroup reasons = report.findViewById(R.id.pop_report_reasons);
        ((android.widget.RadioButton) reasons.getChildAt(0)).setChecked(true);
        report.findViewById(R.id.pop_report_submit).performClick();
        assertTrue(device.runUntil(() -> server.store.reports.size() == 1, WAIT));
        JSONObject sent = server.store.reports.get(0);
        assertEquals("dynamic", sent.getString("type"));
        assertEquals(theirs.getString("id"), sent.getString("type_id"));
        assertEquals(String.valueOf(other), sent.getString("to_uid"));
        assertFalse(sent.getString("reason").isEmpty());
    }
}
