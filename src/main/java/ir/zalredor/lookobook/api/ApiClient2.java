/*
 * Wraps the server's endpoints in one typed method per action, all built on the inherited
 * sendRequest and uploadFile calls. Each method builds a relative path, sometimes with ids and
 * page numbers appended. It may also attach a JSON body, made either with org.json for a few loose
 * fields or with Gson from a model object. Many methods return the reply string unchanged, while
 * fetch methods pass it to one shared lenient Gson instance to build a model or a typed list. Some
 * list endpoints wrap their array in an object, so those methods pull out one named array before
 * Gson sees it.
 */
package ir.zalredor.lookobook.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import ir.zalredor.lookobook.model.Activation;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.BookCategoryResponse;
import ir.zalredor.lookobook.model.Chat;
import ir.zalredor.lookobook.model.Comment;
import ir.zalredor.lookobook.model.Conversation;
import ir.zalredor.lookobook.model.Favorite;
import ir.zalredor.lookobook.model.Follower;
import ir.zalredor.lookobook.model.ForgetPassword;
import ir.zalredor.lookobook.model.Friend;
import ir.zalredor.lookobook.model.FriendRequest;
import ir.zalredor.lookobook.model.InitInfo;
import ir.zalredor.lookobook.model.Like;
import ir.zalredor.lookobook.model.Login;
import ir.zalredor.lookobook.model.NotificationResponse;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.NovelCategoryResponse;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.model.Photo;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.model.Register;
import ir.zalredor.lookobook.model.Ticket;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.model.gson.SearchResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient2 extends ApiClient {


    /**
     * Used by every method both to serialize request models and to parse replies; it is set once
     * in the constructor and never reassigned.
     */
    private Gson gson;

    public ApiClient2() {
        // Lenient mode lets Gson accept JSON that strict parsing would reject, such as unquoted
        // names, and every reply in this class goes through this one instance.
        gson = new GsonBuilder().setLenient().create();
    }

    public String changePrivacy(int status) {
        // The status is appended to the path as given, so changePrivacy(1) requests
        // "change_private/1"; the reply text is returned unparsed.
        return this.sendRequest("change_private/" + status, true, null);
    }

    public void blockFriend(int user_id) {
        // The reply is discarded, so callers get no signal of success or failure from this method.
        this.sendRequest("block_friend/" + user_id, true, null);
    }

    public void cancelFriendshipSilently(int user_id) {
        // Uses the same path as cancelFriendship; the only difference is that the reply is dropped
        // here instead of returned.
        this.sendRequest("cancel_friendship/" + user_id, true, null);
    }

    public NotificationResponse fetchNewNotifications() {
        // Gson returns null for a null input string, so a null reply from sendRequest yields a
        // null NotificationResponse.
        return gson.fromJson(this.sendRequest("new/notifications", true, null), NotificationResponse.class);
    }

    public Post editPost(int id, String text, String pic, List<String> hashtags) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("id", id);
            joData.put("text", text);
            // org.json removes a key when its value is null, so a null pic leaves "pic" out of the
            // body entirely.
            joData.put("pic", pic);
            // The hashtag list becomes a JSON array, so a list holding "book" and "art" is sent as
            // ["book","art"].
            joData.put("hashtags", new JSONArray(hashtags));
        } catch (Exception x) {
            x.printStackTrace();
        }

        // The server's reply is parsed as the edited Post and returned to the caller.
        return gson.fromJson(this.sendRequest("edit_post", true, joData.toString()), Post.class);
    }

    public Post createPost(String text, String pic, List<String> hashtags) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", text);
            joData.put("pic", pic);
            joData.put("hashtags", new JSONArray(hashtags));
        } catch (Exception x) {
            x.printStackTrace();
        }

        // Same body as editPost without the id, sent to "status". fetchStatus reads single posts
        // from that same prefix with an id appended.
        return gson.fromJson(this.sendRequest("status", true, joData.toString()), Post.class);
    }

    public Profile fetchProfile(int user_id) {
        return gson.fromJson(this.sendRequest("new/profile/" + user_id, true, null), Profile.class);
    }

    public String reviewNovel(int id, float rate, String body) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("rate", rate);
            // The reviewed item's id travels under "fk". reviewBook sends an identical body to
            // "review/book", so only the path tells the two kinds of item apart.
            joData.put("fk", id);
            joData.put("text", body);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("review/novel", true, joData.toString());
    }

    public String reportPost(int id, String body) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", body);
            // The post id goes under "pid", the same key postComment, postReply and sharePost use
            // for a post.
            joData.put("pid", id);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("report/post", true, joData.toString());
    }

    public String activate(Activation activation) {
        // The model is serialized field by field with Gson. The false flag is passed only by
        // activate, submitPasswordReset, login, register, resendCode and requestPasswordReset;
        // every other sendRequest call here passes true.
        return this.sendRequest("activate", false, gson.toJson(activation));
    }

    public String submitPasswordReset(ForgetPassword forgetPassword) {
        // Second step of the reset pair; requestPasswordReset posts only the mobile number to
        // "forget_password/s1".
        return this.sendRequest("forget_password/s2", false, gson.toJson(forgetPassword));
    }

    public String login(Login login) {
        return this.sendRequest("login", false, gson.toJson(login));
    }

    public String editPage(Page page) {
        return this.sendRequest("edit_page", true, gson.toJson(page));
    }

    public String register(Register register) {
        return this.sendRequest("register", false, gson.toJson(register));
    }

    public String editProfile(Profile profile) {
        // The Profile model that fetchProfile parses is also the type serialized for the edit.
        return this.sendRequest("edit_profile", true, gson.toJson(profile));
    }

    public String resendCode(String mobile) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("mobile", mobile);
        } catch (Exception x) {
            x.printStackTrace();
        }

        // Sends only {"mobile": ...}, the same body shape requestPasswordReset and
        // changeMobileRequest use on their own paths.
        return this.sendRequest("resend", false, joData.toString());
    }

    public String postComment(String text, int pid) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", text);
            joData.put("pid", pid);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("comment", true, joData.toString());
    }

    public String postReply(String text, int pid, int cid) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", text);
            joData.put("cid", cid);
            // A reply carries both the comment id "cid" and its post id "pid", e.g.
            // {"text":"hi","cid":5,"pid":12}.
            joData.put("pid", pid);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("reply", true, joData.toString());
    }

    public String changePassword(String old_pass, String new_pass) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("old_pass", old_pass);
            joData.put("new_pass", new_pass);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("change_password", true, joData.toString());
    }

    public List<Post> fetchProfilePosts(int user_id, int page) {
        // For user 7 and page 2 the path is "scrollProfile/7/2".
        final String response = this.sendRequest("scrollProfile/" + user_id + "/" + page, true, null);
        String sub_response = null;
        try {
            JSONObject joResponse = new JSONObject(response);
            // Only the "posts" array is kept and any other keys are dropped. If the reply is not
            // an object or lacks that key, sub_response stays null and the method returns null
            // rather than an empty list.
            sub_response = joResponse.getJSONArray("posts").toString();
        } catch (Exception x) {
            x.printStackTrace();
        }

        // The anonymous TypeToken subclass keeps List<Post> available at runtime, so Gson builds
        // Post elements instead of generic maps.
        return gson.fromJson(sub_response, new TypeToken<List<Post>>() {
        }.getType());
    }

    public NovelCategoryResponse fetchNovelCategories() {
        return gson.fromJson(this.sendRequest("novel_category", true, null), NovelCategoryResponse.class);
    }

    public Post createPagePost(String text, String image, List<String> hashTags) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", text);
            joData.put("pic", image);
            joData.put("hashtags", new JSONArray(hashTags));
        } catch (Exception x) {
            x.printStackTrace();
        }

        // Same body shape as createPost, but sent to "page_post".
        return gson.fromJson(this.sendRequest("page_post", true, joData.toString()), Post.class);
    }

    public String sharePost(int pid) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("pid", pid);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("share", true, joData.toString());
    }

    public String reviewBook(int id, float rate, String body) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("rate", rate);
            joData.put("fk", id);
            joData.put("text", body);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("review/book", true, joData.toString());
    }

    public String reportProfile(int user_id, String text) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", text);
            // The profile being reported goes under "reported_user", not "pid" or "uid".
            joData.put("reported_user", user_id);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("report/profile", true, joData.toString());
    }

    public String requestPasswordReset(String mobile) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("mobile", mobile);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("forget_password/s1", false, joData.toString());
    }

    public String changeMobileConfirm(String mobile, String code) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("code", code);
            joData.put("mobile", mobile);
        } catch (Exception x) {
            x.printStackTrace();
        }

        // Second step after changeMobileRequest, which posts the number to "change_mobile_s1".
        // This step resends the number along with the code.
        return this.sendRequest("change_mobile_s2", true, joData.toString());
    }

    public void likeItem(int pid, int type) {
        // Both values go in the path, so likeItem(12, 1) requests "like/12/1"; the reply is
        // discarded.
        this.sendRequest("like/" + pid + "/" + type, true, null);
    }

    public BookCategoryResponse fetchBookCategories() {
        return gson.fromJson(this.sendRequest("book_category", true, null), BookCategoryResponse.class);
    }

    public String deletePost(int id) {
        return this.sendRequest("delete_post/" + id, true, null);
    }

    public String sendMessage(int user_id, String text) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("uid", user_id);
            joData.put("text", text);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("msg", true, joData.toString());
    }

    public String uploadAvatar(String payload_path) {
        // Uploads skip sendRequest and go to a full URL made from getServerRoot and a script name,
        // always tagged ApiClient.PNG_TYPE whatever file payload_path names.
        return uploadFile(getServerRoot() + "up_avatar.php", payload_path, ApiClient.PNG_TYPE);
    }

    public List<Novel> fetchGenreNovels(int genre, int page) {
        // For genre 3, page 2 the path is "genre_novels/3/2". As in fetchProfilePosts, a reply
        // without a "novels" array makes the method return null.
        final String response = this.sendRequest("genre_novels/" + genre + "/" + page, true, null);
        String subResponse = null;
        try {
            JSONObject joResponse = new JSONObject(response);
            subResponse = joResponse.getJSONArray("novels").toString();
        } catch (Exception x) {
            x.printStackTrace();
        }

        return gson.fromJson(subResponse, new TypeToken<List<Novel>>() {
        }.getType());
    }

    public String deleteComment(int id) {
        return this.sendRequest("delete_comment/" + id, true, null);
    }

    public String uploadPost(String payload_path) {
        // Same upload route as uploadAvatar, but to the post-image script.
        return this.uploadFile(getServerRoot() + "up_post.php", payload_path, ApiClient.PNG_TYPE);
    }

    public List<FriendRequest> fetchFriendRequests() {
        // This endpoint's whole reply is parsed as a bare array, unlike the paged endpoints that
        // wrap their array in an object.
        return gson.fromJson(this.sendRequest("friend_requests", true, null), new TypeToken<List<FriendRequest>>() {
        }.getType());
    }

    public List<Book> fetchGenreBooks(int genre, int page) {
        final String response = this.sendRequest("genre_books/" + genre + "/" + page, true, null);
        String subResponse = null;
        try {
            JSONObject joResponse = new JSONObject(response);
            // The array is read from "books" here; the novel endpoints use "novels".
            subResponse = joResponse.getJSONArray("books").toString();
        } catch (Exception x) {
            x.printStackTrace();
        }

        return gson.fromJson(subResponse, new TypeToken<List<Book>>() {
        }.getType());
    }

    public SearchResult search(String word) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("word", word);
        } catch (Exception x) {
            x.printStackTrace();
        }

        // The reply is parsed as one SearchResult object. searchHashtag sends the same {"word":
        // ...} body but expects a bare array of posts.
        return gson.fromJson(this.sendRequest("search", true, joData.toString()), SearchResult.class);
    }

    public List<Chat> fetchChats() {
        return gson.fromJson(this.sendRequest("chat/all", true, null), new TypeToken<List<Chat>>() {
        }.getType());
    }

    public List<Like> fetchLikes(int post_id) {
        final String response = this.sendRequest("likes/" + post_id, true, null);
        return gson.fromJson(response, new TypeToken<List<Like>>() {
        }.getType());
    }

    public List<Novel> fetchNovelsByCategory(int category_id, int page) {
        // The path extends the "novel_category" prefix that fetchNovelCategories uses on its own;
        // the id and page select one category's list, which again must sit under "novels".
        final String response = this.sendRequest("novel_category/" + category_id + "/" + page, true, null);
        String subResponse = null;
        try {
            JSONObject joResponse = new JSONObject(response);
            subResponse = joResponse.getJSONArray("novels").toString();
        } catch (Exception x) {
            x.printStackTrace();
        }

        return gson.fromJson(subResponse, new TypeToken<List<Novel>>() {
        }.getType());
    }

    public List<Follower> fetchNovelFollowers(int novel_id) {
        final String response = this.sendRequest("novel/followers/" + novel_id, true, null);
        return gson.fromJson(response, new TypeToken<List<Follower>>() {
        }.getType());
    }

    public List<Book> fetchBooksByCategory(int category_id, int page) {
        // Same pattern as fetchNovelsByCategory under "book_category", unwrapping the "books"
        // array.
        final String response = this.sendRequest("book_category/" + category_id + "/" + page, true, null);
        String subResponse = null;
        try {
            JSONObject joResponse = new JSONObject(response);
            subResponse = joResponse.getJSONArray("books").toString();
        } catch (Exception x) {
            x.printStackTrace();
        }

        return gson.fromJson(subResponse, new TypeToken<List<Book>>() {
        }.getType());
    }

    public List<Post> searchHashtag(String word) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("word", word);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return gson.fromJson(this.sendRequest("search/hashtag", true, joData.toString()), new TypeToken<List<Post>>() {
        }.getType());
    }

    public void deactivate() {
        // Takes no arguments, and the reply is discarded.
        this.sendRequest("deactive", true, null);
    }

    public Page fetchPage(int id, int page) {
        // The first number picks the page and the second is the page number, e.g. "page/4/1".
        return gson.fromJson(this.sendRequest("page/" + id + "/" + page, true, null), Page.class);
    }

    public String changeMobileRequest(String mobile) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("mobile", mobile);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("change_mobile_s1", true, joData.toString());
    }

    public List<Friend> fetchFriends() {
        return gson.fromJson(this.sendRequest("friends", true, null), new TypeToken<List<Friend>>() {
        }.getType());
    }

    public List<Favorite> fetchBookFavorites(int book_id) {
        final String response = this.sendRequest("book/favs/" + book_id, true, null);
        return gson.fromJson(response, new TypeToken<List<Favorite>>() {
        }.getType());
    }

    public InitInfo fetchInitInfo() {
        return gson.fromJson(this.sendRequest("init_info", true, null), InitInfo.class);
    }

    public String updateGcm(String gcm) {
        final JSONObject joData = new JSONObject();

        try {
            // The token goes under "gcm" here, while logout sends it under "gcm_id".
            joData.put("gcm", gcm);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("update_gcm", true, joData.toString());
    }

    public List<Comment> fetchComments(int post_id) {
        final String response = this.sendRequest("comments/" + post_id, true, null);
        return gson.fromJson(response, new TypeToken<List<Comment>>() {
        }.getType());
    }

    public List<People> fetchSuggestedFriends(int page, int offset) {
        // Both values are path segments, so page 2 with offset 10 requests "suggest_friends/2/10".
        return gson.fromJson(this.sendRequest("suggest_friends/" + page + "/" + offset, true, null), new TypeToken<List<People>>() {
        }.getType());
    }

    public String cancelSentFriendRequest(int id) {
        // Shares the "req_friend_update/" prefix with approveFriendRequest; the middle segment
        // picks the action.
        return this.sendRequest("req_friend_update/sender_cancel/" + id, true, null);
    }

    public String logout(String gcm) {
        JSONObject joData = new JSONObject();
        try {
            joData.put("gcm_id", gcm);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return this.sendRequest("logout", true, joData.toString());
    }

    public List<Ticket> fetchTickets() {
        return gson.fromJson(this.sendRequest("tickets", true, null), new TypeToken<List<Ticket>>() {
        }.getType());
    }

    public List<Photo> fetchGallery(int uid, int offset) {
        // The user id and offset form the path, e.g. "gallery/7/20"; the reply must be a bare
        // array of photos.
        return gson.fromJson(this.sendRequest("gallery/" + uid + "/" + offset, true, null), new TypeToken<List<Photo>>() {
        }.getType());
    }

    public String sendFriendRequest(int id) {
        return this.sendRequest("add_req_friend/" + id, true, null);
    }

    public String requestAuthorship(String text) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", text);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("request/author", true, joData.toString());
    }

    public List<Friend> fetchBlockedFriends() {
        return gson.fromJson(this.sendRequest("blocked_friends", true, null), new TypeToken<List<Friend>>() {
        }.getType());
    }

    public Novel fetchNovel(int id) {
        return gson.fromJson(this.sendRequest("novel/" + id, true, null), Novel.class);
    }

    public String sendTicket(String text) {
        final JSONObject joData = new JSONObject();

        try {
            joData.put("text", text);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return this.sendRequest("ticket", true, joData.toString());
    }

    public String deleteReview(int id) {
        return this.sendRequest("delete/review/" + id, true, null);
    }

    public String followNovel(int id) {
        // The follow and unfollow, fav and unfav methods below work in pairs that differ only in
        // the path prefix, and each returns the reply text unparsed.
        return this.sendRequest("follow/novel/" + id, true, null);
    }

    public String unfollowNovel(int id) {
        return this.sendRequest("unfollow/novel/" + id, true, null);
    }

    public Book fetchBook(int id) {
        return gson.fromJson(this.sendRequest("book/" + id, true, null), Book.class);
    }

    public String favoriteBook(int id) {
        return this.sendRequest("fav/" + id, true, null);
    }

    public String followPage(int id) {
        return this.sendRequest("follow/page/" + id, true, null);
    }

    public String unfavoriteBook(int id) {
        return this.sendRequest("unfav/" + id, true, null);
    }

    public String unfollowPage(int id) {
        return this.sendRequest("unfollow/page/" + id, true, null);
    }

    public List<Post> fetchWall(int page) {
        // The wall reply is parsed directly as a list, with no wrapping object to unpack.
        return gson.fromJson(this.sendRequest("wall/" + page, true, null), new TypeToken<List<Post>>() {
        }.getType());
    }

    public String approveFriendRequest(int id) {
        return this.sendRequest("req_friend_update/approve/" + id, true, null);
    }

    public String cancelFriendship(int uid) {
        return this.sendRequest("cancel_friendship/" + uid, true, null);
    }

    public Post fetchStatus(int id) {
        // Reads one post by id from the "status/" prefix and parses it with the same Post model
        // that createPost returns.
        return gson.fromJson(this.sendRequest("status/" + id, true, null), Post.class);
    }

    public Conversation fetchConversation(int uid) {
        // Returns one Conversation for the given user, whereas fetchChats parses "chat/all" as a
        // list of Chat.
        return gson.fromJson(this.sendRequest("chat/" + uid, true, null), Conversation.class);
    }

    public String removeChat(int uid) {
        return this.sendRequest("remove_chat/" + uid, true, null);
    }

    public String markChatSeen(int uid) {
        // Uses the same user id as fetchConversation and removeChat, and returns the reply text
        // unchanged.
        return this.sendRequest("chat_seen/" + uid, true, null);
    }
}
