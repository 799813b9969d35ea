/*
 * Holds one process-wide list of hosts, with a current host index and video index, and fills that
 * list from a remote service. Host lists come from a GET request parsed by hand-written string
 * scanning. Video pages per host are fetched by GET, URL-decoded, split into objects and handed
 * one by one to VideoDataService. Watch history is parsed with Gson, joined with video details,
 * saved through DatabaseHelper and posted to the main thread. Several fetch entry points first ask
 * UserManager for a device id and register the device before continuing. The host list and indices
 * are changed from pool threads, and initContext must run before any method that uses the pool,
 * the database or VideoDataService.
 */
package com.selvifen.zoocast.data;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvifen.zoocast.database.DatabaseHelper;
import com.selvifen.zoocast.model.Host;
import com.selvifen.zoocast.model.NetworkHostResponse;
import com.selvifen.zoocast.model.NetworkVideoResponse;
import com.selvifen.zoocast.model.NetworkWatchHistoryResponse;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.model.Video;
import com.selvifen.zoocast.model.WatchHistory;
import com.selvifen.zoocast.net.util.HttpClient;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 数据管理器
 */
public class DataManager {
    private static final String TAG = "DataManager";
    /**
     * Single shared instance, created on the first getInstance call; the constructor alone does
     * not set up the context, database or pool.
     */
    private static DataManager instance;
    /**
     * The live host list. updateHostsFromNetwork, loadFromCache and reorderHostsAccordingToNetwork
     * replace its contents by clearing it and adding all entries, so references handed out by
     * getAllHosts see the change.
     */
    private List<Host> hosts;
    /**
     * Position in hosts. The methods that set it check it against the list size or reset it, so it
     * stays within 0..size-1 while the list is non-empty.
     */
    private int currentHostIndex = 0;
    /**
     * Position in the current host's video list. It is reset to 0 when the host changes or the
     * list is replaced, and getNextVideo and getPreviousVideo wrap it around.
     */
    private int currentVideoIndex = 0;
    /**
     * Created lazily by getHttpClient. fetchWatchHistoryInternal reads this field directly, which
     * is why getWatchHistory fills it first.
     */
    private HttpClient httpClient;
    /**
     * Fixed pool of four threads shared by the asynchronous fetches. It is null after cleanup
     * until initContext builds a new one.
     */
    private ExecutorService executorService;
    private Context applicationContext;
    /**
     * Both are set only by the first initContext call. The cache methods check databaseHelper for
     * null, while video parsing and watch-history saving use these fields without a check.
     */
    private DatabaseHelper databaseHelper;
    private VideoDataService videoDataService;

    private DataManager() {
        hosts = new ArrayList<>();
    }

    /**
     * 初始化Context
     */
    public void initContext(Context context) {
        // Only the first call captures the application context and the database and video
        // services; later calls with another context leave them as they are.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            databaseHelper = DatabaseHelper.getInstance(applicationContext);
            videoDataService = VideoDataService.getInstance();
        }

        // Runs on every call, so calling initContext again after cleanup (which nulls the pool) or
        // after a shutdown gives the fetch methods a working pool.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(4);
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; initContext
     * still has to be called before fetching.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public List<Host> getAllHosts() {
        // Returns the internal list itself rather than a copy, so a caller that changes it changes
        // this manager's hosts.
        return hosts;
    }

    public Host getHostById(int hostId) {
        // Host ids are strings, so each one is parsed before comparing. Ids that aren't integers
        // are logged and skipped, and null comes back when nothing matches. For ids "7", "x",
        // "12", getHostById(12) logs for "x" and returns the third host.
        for (Host host : hosts) {
            try {
                int id = Integer.parseInt(host.getId());
                if (id == hostId) {
                    return host;
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Failed to parse host ID: " + host.getId());
            }
        }
        return null;
    }

    public Host getCurrentHost() {
        // Relies on currentHostIndex being in range for a non-empty list, which the index setters
        // keep.
        if (hosts.isEmpty()) {
            return null;
        }
        return hosts.get(currentHostIndex);
    }

    public Video getCurrentVideo() {
        Host currentHost = getCurrentHost();
        // Null when there is no host or the current host has no videos; otherwise the entry at
        // currentVideoIndex.
        if (currentHost == null || currentHost.getVideos().isEmpty()) {
            return null;
        }
        return currentHost.getVideos().get(currentVideoIndex);
    }

    public Video getNextVideo() {
        Host currentHost = getCurrentHost();
        if (currentHost == null || currentHost.getVideos().isEmpty()) {
            return null;
        }

        // Advances and wraps: with 3 videos, index 2 becomes 3, which is reset to 0, so the first
        // video comes back.
        currentVideoIndex++;
        if (currentVideoIndex >= currentHost.getVideos().size()) {
            currentVideoIndex = 0;
        }

        return getCurrentVideo();
    }

    public Video getPreviousVideo() {
        Host currentHost = getCurrentHost();
        if (currentHost == null || currentHost.getVideos().isEmpty()) {
            return null;
        }

        // Steps back and wraps: with 3 videos, index 0 becomes -1, which is set to 2, the last
        // video.
        currentVideoIndex--;
        if (currentVideoIndex < 0) {
            currentVideoIndex = currentHost.getVideos().size() - 1;
        }

        return getCurrentVideo();
    }

    public void switchToHost(int hostIndex) {
        // An index outside 0..size-1 is ignored and changes nothing; a valid one also restarts the
        // video position at 0.
        if (hostIndex >= 0 && hostIndex < hosts.size()) {
            currentHostIndex = hostIndex;
            currentVideoIndex = 0;
        }
    }

    public int getCurrentHostIndex() {
        return currentHostIndex;
    }

    public int getCurrentVideoIndex() {
        return currentVideoIndex;
    }

    public void setCurrentVideoIndex(int videoIndex) {
        Host currentHost = getCurrentHost();
        // Ignored when there is no host or the index is outside the current host's list, so
        // currentVideoIndex stays where it was.
        if (currentHost != null && videoIndex >= 0 && videoIndex < currentHost.getVideos().size()) {
            currentVideoIndex = videoIndex;
        }
    }

    public void fetchHostsFromNetwork(NetworkCallback callback) {
        // Runs on the pool and reports through callback, which may be null. With a stored device
        // id the host list is fetched on the pool thread. Otherwise the fetch waits for
        // UserManager's registration callback and runs on whatever thread that callback uses.
        executorService.execute(() -> {
            try {
                // 首先检查设备是否已注册
                String deviceId = UserManager.getInstance().getDeviceId();
                if (deviceId == null || deviceId.isEmpty()) {
                    Log.d(TAG, "Device ID not found, registering device...");

                    // 注册设备
                    UserManager.getInstance().registerDevice(new UserManager.DeviceRegistrationCallback() {
                        @Override
                        public void onSuccess(String deviceId) {
                            Log.d(TAG, "Device registered successfully with ID: " + deviceId);
                            // 注册成功后，继续获取主播数据
                            fetchHostsFromNetworkInternal(callback);
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Failed to register device: " + error);
                            if (callback != null) {
                                callback.onError("Failed to register device: " + error);
                            }
                        }
                    });
                } else {
                    // 设备已注册，直接获取主播数据
                    fetchHostsFromNetworkInternal(callback);
                }
            } catch (Exception e) {
                // Catches failures of the device check or of a fetch started from this thread; the
                // internal fetch has its own handler and reports its errors itself.
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * 内部方法：从网络获取数据（不包含设备注册逻辑）
     */
    private void fetchHostsFromNetworkInternal(NetworkCallback callback) {
        try {
            // Fetches the recommended-host list, parses it with the hand-written scanner and
            // converts the entries to Host objects with empty video lists. On success the shared
            // list is replaced (unless the result is empty), and the new list, not the shared one,
            // goes to onSuccess.
            String response = getHttpClient().sendGetRequest("https://media-api.example/api/zoocast/users/recommendAnchors");
            NetworkHostResponse hostResponse = parseNetworkResponse(response);

            // A null result means parseNetworkResponse threw. That case and a null data list are
            // both reported as a parse failure.
            if (hostResponse != null && hostResponse.getData() != null) {
                List<Host> newHosts = convertToHosts(hostResponse.getData());
                updateHostsFromNetwork(newHosts);
                if (callback != null) {
                    callback.onSuccess(newHosts);
                }
            } else {
                if (callback != null) {
                    callback.onError("Failed to parse response");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * 获取HTTP客户端实例
     */
    private HttpClient getHttpClient() {
        // Caches the HttpClient singleton in the field on first use.
        if (httpClient == null) {
            httpClient = HttpClient.getInstance();
        }
        return httpClient;
    }

    private NetworkHostResponse parseNetworkResponse(String response) {
        try {
            // Reads three keys by plain index searches instead of a JSON library. A missing key
            // leaves its field unset, and any exception, such as a non-numeric status code, makes
            // the whole result null.
            NetworkHostResponse networkResponse = new NetworkHostResponse();

            // 解析 status_code
            int statusCodeStart = response.indexOf("\"statusCode\":");
            if (statusCodeStart != -1) {
                // The value ends at the next comma, or at the closing brace when it is the last
                // key: for "statusCode":200,"statusMsg":"ok" the text between the colon and the
                // comma is 200.
                int statusCodeEnd = response.indexOf(",", statusCodeStart);
                if (statusCodeEnd == -1) {
                    statusCodeEnd = response.indexOf("}", statusCodeStart);
                }
                String statusCodeStr = response.substring(
                        response.indexOf(":", statusCodeStart) + 1, statusCodeEnd).trim();
                networkResponse.setStatusCode(Integer.parseInt(statusCodeStr));
            }

            // 解析 status_msg
            int statusMsgStart = response.indexOf("\"statusMsg\":");
            if (statusMsgStart != -1) {
                int statusMsgEnd = response.indexOf(",", statusMsgStart);
                // The message is the text between the first two quotes after the key's colon, so
                // "statusMsg":"ok" yields ok.
                int quoteStart = response.indexOf("\"", response.indexOf(":", statusMsgStart));
                int quoteEnd = response.indexOf("\"", quoteStart + 1);
                if (quoteStart != -1 && quoteEnd != -1) {
                    String statusMsg = response.substring(quoteStart + 1, quoteEnd);
                    networkResponse.setStatusMsg(statusMsg);
                }
            }

            // 解析 data 数组
            int dataStart = response.indexOf("\"data\":[");
            if (dataStart != -1) {
                // The search above matches only the exact text "data":[ with no space. The
                // brackets are stripped and the inner text goes to parseHostDataArray.
                int dataArrayStart = response.indexOf("[", dataStart);
                int dataArrayEnd = findMatchingBracket(response, dataArrayStart, '[', ']');
                if (dataArrayEnd != -1) {
                    String dataArrayJson = response.substring(dataArrayStart + 1, dataArrayEnd);
                    List<NetworkHostResponse.NetworkHostData> hostDataList = parseHostDataArray(dataArrayJson);
                    networkResponse.setData(hostDataList);
                }
            }

            return networkResponse;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private int findMatchingBracket(String str, int start, char openBracket, char closeBracket) {
        // Counts nesting from the opening bracket at start: in [a[b]c] from index 0 the count goes
        // to 2 at index 2, back to 1 at 4 and to 0 at index 6, which is returned. Brackets inside
        // string values are counted too, and -1 means the text ended before the count reached 0.
        int count = 1;
        for (int i = start + 1; i < str.length(); i++) {
            if (str.charAt(i) == openBracket) {
                count++;
            } else if (str.charAt(i) == closeBracket) {
                count--;
                if (count == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private List<NetworkHostResponse.NetworkHostData> parseHostDataArray(String dataArrayJson) {
        List<NetworkHostResponse.NetworkHostData> hostDataList = new ArrayList<>();

        // Splits at each "},{" boundary, which drops the braces on both sides: {"a":1},{"b":2}
        // becomes {"a":1 and "b":2}, and the next step puts the missing braces back.
        String[] objects = dataArrayJson.split("\\},\\{");
        for (int i = 0; i < objects.length; i++) {
            String obj = objects[i];
            // Restores the braces removed by the split; the first piece already starts with one
            // and the last already ends with one.
            if (!obj.startsWith("{")) {
                obj = "{" + obj;
            }
            if (!obj.endsWith("}")) {
                obj = obj + "}";
            }

            NetworkHostResponse.NetworkHostData hostData = parseSingleHostData(obj);
            if (hostData != null) {
                hostDataList.add(hostData);
            }
        }

        return hostDataList;
    }

    private NetworkHostResponse.NetworkHostData parseSingleHostData(String json) {
        try {
            // Each key is looked up independently, so a missing key gives 0 or an empty string
            // rather than a failure. Only an exception during the lookups yields null, and the
            // caller drops null entries.
            NetworkHostResponse.NetworkHostData hostData = new NetworkHostResponse.NetworkHostData();

            // 解析 userId
            int userId = extractIntValue(json, "userId");
            hostData.setUserId(userId);

            // 解析 nickname
            String nickName = extractStringValue(json, "nickname");
            hostData.setNickName(nickName);

            // 解析 avatar_url
            String avatarUrl = extractStringValue(json, "avatarUrl");
            hostData.setAvatarUrl(avatarUrl);

            // 解析 user_description
            String userDescription = extractStringValue(json, "userDescription");
            hostData.setUserDescription(userDescription);

            return hostData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private int extractIntValue(String json, String key) {
        // Searches for "key": and reads up to the next comma or closing brace: in {"userId":42}
        // there is no comma, so 42 is taken and returned. A missing key or text that isn't an
        // integer gives 0.
        int keyStart = json.indexOf("\"" + key + "\":");
        if (keyStart != -1) {
            int valueStart = json.indexOf(":", keyStart) + 1;
            int valueEnd = json.indexOf(",", valueStart);
            if (valueEnd == -1) {
                valueEnd = json.indexOf("}", valueStart);
            }
            // If neither a comma nor a brace follows, valueEnd is -1 and substring throws. That
            // exception is not caught here and reaches parseSingleHostData.
            String valueStr = json.substring(valueStart, valueEnd).trim();
            try {
                return Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private String extractStringValue(String json, String key) {
        // Returns the text between the first two quotes after the key's colon, or an empty string
        // when the key or the quotes are missing.
        int keyStart = json.indexOf("\"" + key + "\":");
        if (keyStart != -1) {
            int quoteStart = json.indexOf("\"", json.indexOf(":", keyStart));
            int quoteEnd = json.indexOf("\"", quoteStart + 1);
            if (quoteStart != -1 && quoteEnd != -1) {
                return json.substring(quoteStart + 1, quoteEnd);
            }
        }
        return "";
    }

    /**
     * 提取data字段的值（支持对象、数组、字符串等类型）
     */
    private String extractDataFieldValue(String json) {
        // Returns the raw value of the first "data": key: an array or object with its brackets, or
        // a string without its quotes. In {"data":[{...}],"x":1} the result is [{...}]; numbers,
        // booleans and null give an empty string.
        int dataStart = json.indexOf("\"data\":");
        if (dataStart == -1) {
            return "";
        }

        int colonIndex = json.indexOf(":", dataStart);
        if (colonIndex == -1) {
            return "";
        }

        // 跳过冒号和空格
        int valueStart = colonIndex + 1;
        // Only plain spaces are skipped; a tab or newline before the value falls through to the
        // empty result.
        while (valueStart < json.length() && json.charAt(valueStart) == ' ') {
            valueStart++;
        }

        if (valueStart >= json.length()) {
            return "";
        }

        char firstChar = json.charAt(valueStart);

        // 处理不同类型的值
        if (firstChar == '[') {
            // 处理数组类型
            int arrayEnd = findMatchingBracket(json, valueStart, '[', ']');
            if (arrayEnd != -1) {
                return json.substring(valueStart, arrayEnd + 1);
            }
        } else if (firstChar == '{') {
            // 处理对象类型
            int objEnd = findMatchingBracket(json, valueStart, '{', '}');
            if (objEnd != -1) {
                return json.substring(valueStart, objEnd + 1);
            }
        } else if (firstChar == '"') {
            // 处理字符串类型
            int strEnd = json.indexOf("\"", valueStart + 1);
            // The string ends at the next quote, so "data":"abc" yields abc.
            if (strEnd > valueStart) {
                return json.substring(valueStart + 1, strEnd);
            }
        }

        return "";
    }

    private List<Host> convertToHosts(List<NetworkHostResponse.NetworkHostData> networkHosts) {
        // Maps each entry to a Host whose id is the integer userId as a string (42 becomes "42")
        // and whose video list starts empty; the video fetches fill it later.
        List<Host> result = new ArrayList<>();

        for (NetworkHostResponse.NetworkHostData networkHost : networkHosts) {
            // 此处不拉取视频，视频列表先为空
            ArrayList<Video> emptyVideos = new ArrayList<Video>();

            Host host = new Host(
                    String.valueOf(networkHost.getUserId()),
                    networkHost.getNickName(),
                    networkHost.getAvatarUrl(),
                    networkHost.getUserDescription(),
                    emptyVideos
            );
            result.add(host);
        }

        return result;
    }

    private void updateHostsFromNetwork(List<Host> newHosts) {
        // A null or empty list leaves the current hosts and positions untouched.
        if (newHosts == null || newHosts.isEmpty()) {
            return;
        }

        // Clears and refills the same list object rather than assigning a new one, so holders of
        // getAllHosts see the new hosts; both positions restart at 0.
        hosts.clear();
        hosts.addAll(newHosts);
        currentHostIndex = 0;
        currentVideoIndex = 0;
    }

    /**
     * 异步拉取指定主播的视频数据
     */
    public void fetchVideosForHost(int hostId, VideoCallback callback) {
        // Same as the paged form with cursor 0 (no cursor sent) and a page size of 10.
        fetchVideosForHost(hostId, 0, 10, callback);
    }

    /**
     * 异步拉取指定主播的视频数据（支持分页参数）
     */
    public void fetchVideosForHost(int hostId, int cursorId, int pageSize, VideoCallback callback) {
        // Results reach callback with the host id, so one callback can tell requests apart. The
        // device check and registration follow the same pattern as fetchHostsFromNetwork, and the
        // callback may be null.
        executorService.execute(() -> {
            try {
                // 首先检查设备是否已注册
                String deviceId = UserManager.getInstance().getDeviceId();
                if (deviceId == null || deviceId.isEmpty()) {
                    Log.d(TAG, "Device ID not found when fetching videos for host " + hostId + ", registering device...");

                    // 注册设备
                    UserManager.getInstance().registerDevice(new UserManager.DeviceRegistrationCallback() {
                        @Override
                        public void onSuccess(String deviceId) {
                            Log.d(TAG, "Device registered successfully with ID: " + deviceId);
                            // 注册成功后，继续获取视频数据
                            fetchVideosForHostInternal(hostId, cursorId, pageSize, callback);
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Failed to register device when fetching videos: " + error);
                            if (callback != null) {
                                callback.onError(hostId, "Failed to register device: " + error);
                            }
                        }
                    });
                } else {
                    // 设备已注册，直接获取视频数据
                    fetchVideosForHostInternal(hostId, cursorId, pageSize, callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(hostId, e.getMessage());
                }
            }
        });
    }

    /**
     * 内部方法：获取视频数据（不包含设备注册逻辑）
     */
    private void fetchVideosForHostInternal(int hostId, VideoCallback callback) {
        // Shortcut for the first page of 10 videos.
        fetchVideosForHostInternal(hostId, 0, 10, callback);
    }

    /**
     * 同步获取视频数据
     */
    private List<NetworkVideoResponse.NetworkVideoData> fetchVideosForHostSync(int hostId, int cursorId, int pageSize) {
        try {
            // Blocking variant used by the pool tasks. For host 7, page size 10, a logged-in user
            // 5 and cursor 0 the query is anchorId=7&pageSize=10&userId=5; a cursor of 87 would
            // add &cursorId=87.
            String url = "https://media-api.example/api/zoocast/video/list?anchorId=" + hostId + "&pageSize=" + pageSize;

            // 如果用户已登录,添加userId参数
            if (UserManager.getInstance().isUserLoggedIn()) {
                User currentUser = UserManager.getInstance().getCurrentUser();
                if (currentUser != null && currentUser.getUserId() != 0) {
                    url += "&userId=" + currentUser.getUserId();
                }
            }

            if (cursorId > 0) {
                url += "&cursorId=" + cursorId;
            }
            String response = getHttpClient().sendGetRequest(url);
            return parseVideoResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including of the request, gives an empty list, so callers can't tell an
            // error from a host with no videos.
            return new ArrayList<>();
        }
    }

    /**
     * 内部方法：获取视频数据（支持分页参数）
     */
    private void fetchVideosForHostInternal(int hostId, int cursorId, int pageSize, VideoCallback callback) {
        try {
            // Builds the same query as fetchVideosForHostSync but reports through callback on the
            // current thread.
            String url = "https://media-api.example/api/zoocast/video/list?anchorId=" + hostId + "&pageSize=" + pageSize;

            // 如果用户已登录,添加userId参数
            if (UserManager.getInstance().isUserLoggedIn()) {
                User currentUser = UserManager.getInstance().getCurrentUser();
                if (currentUser != null && currentUser.getUserId() != 0) {
                    url += "&userId=" + currentUser.getUserId();
                }
            }

            if (cursorId > 0) {
                url += "&cursorId=" + cursorId;
            }
            String response = getHttpClient().sendGetRequest(url);
            List<NetworkVideoResponse.NetworkVideoData> videos = parseVideoResponse(response);

            if (callback != null) {
                // Passes the parsed network records on as they are; unlike the bulk paths, nothing
                // is converted to Video and the shared hosts are not changed here.
                callback.onSuccess(hostId, videos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(hostId, e.getMessage());
            }
        }
    }

    /**
     * 拉取所有主播的视频数据
     */
    public void fetchVideosForAllHosts(List<Host> hosts, AllVideosCallback callback) {
        // For a null or empty list the callback fires at once on the calling thread. Otherwise one
        // pool task runs per host, and the callback fires after all of them.
        if (hosts == null || hosts.isEmpty()) {
            if (callback != null) {
                callback.onAllVideosComplete();
            }
            return;
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Map<Integer, List<Video>> hostVideosMap = new HashMap<>();

        for (Host host : hosts) {
            try {
                // Hosts whose id isn't an integer get no task and keep their current videos.
                int hostId = Integer.parseInt(host.getId());
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        // This query has no pageSize or cursor, unlike the paged requests.
                        String url = "https://media-api.example/api/zoocast/video/list?anchorId=" + hostId;

                        // 如果用户已登录,添加userId参数
                        if (UserManager.getInstance().isUserLoggedIn()) {
                            User currentUser = UserManager.getInstance().getCurrentUser();
                            if (currentUser != null && currentUser.getUserId() != 0) {
                                url += "&userId=" + currentUser.getUserId();
                            }
                        }

                        String response = getHttpClient().sendGetRequest(url);
                        List<NetworkVideoResponse.NetworkVideoData> videos = parseVideoResponse(response);
                        List<Video> convertedVideos = convertToVideos(videos);

                        // Tasks write into a plain HashMap from different pool threads, so each
                        // put is synchronized. A task that fails logs the error and adds no entry,
                        // which leaves that host's videos as they were.
                        synchronized (hostVideosMap) {
                            hostVideosMap.put(hostId, convertedVideos);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, executorService);

                futures.add(future);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // 等待所有任务完成
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // allOf completes once every task has finished. The Host objects are then updated and the
        // callback is called on the thread that completed it.
        allFutures.thenRun(() -> {
            updateHostsWithVideos(hosts, hostVideosMap);

            if (callback != null) {
                callback.onAllVideosComplete();
            }
        }).exceptionally(throwable -> {
            // Reached if the chain completes exceptionally, which includes an exception thrown by
            // updateHostsWithVideos or onAllVideosComplete.
            if (callback != null) {
                callback.onError("部分视频获取失败: " + throwable.getMessage());
            }
            return null;
        });
    }

    /**
     * 解析视频数据响应
     */
    private List<NetworkVideoResponse.NetworkVideoData> parseVideoResponse(String response) {
        // Returns a list, not null, in every case: decoding or parsing failures are logged and the
        // videos gathered so far are kept, and a null response ends in a caught exception and an
        // empty list.
        List<NetworkVideoResponse.NetworkVideoData> videos = new ArrayList<>();

        try {
            // 首先进行URL解码处理
            String decodedResponse = decodeUrlEncodedJson(response);

            // 检查响应是否为完整的JSON对象
            if (decodedResponse.startsWith("{") && decodedResponse.endsWith("}")) {
                // 解析 data 字段（支持 array 和 object 类型）
                String dataField = extractDataFieldValue(decodedResponse);
                // When the object has no usable data value, the whole decoded text goes to
                // parseDirectVideoArray, which strips its first and last character and looks for
                // objects inside.
                if (dataField == null || dataField.isEmpty()) {
                    Log.w(TAG, "No data field found, trying to parse as direct video array");
                    // 尝试直接解析为视频数组
                    parseDirectVideoArray(decodedResponse, videos);
                } else if (dataField.startsWith("[") && dataField.endsWith("]")) {
                    // data 为数组
                    String dataArrayJson = dataField.substring(1, dataField.length() - 1);
                    // A data object or a data string adds nothing; only an array is split. For
                    // example, [{..},{..}] loses its brackets and yields two object strings.
                    String[] videoArrayObjects = splitJsonObjects(dataArrayJson);

                    for (String videoJson : videoArrayObjects) {
                        if (videoJson.trim().isEmpty()) continue;
                        NetworkVideoResponse.NetworkVideoData videoData = parseSingleVideoData(videoJson);
                        if (videoData != null) {
                            videos.add(videoData);
                        }
                    }
                }
            } else if (decodedResponse.startsWith("[") && decodedResponse.endsWith("]")) {
                // 如果不是完整的JSON对象，尝试直接解析为数组
                parseDirectVideoArray(decodedResponse, videos);
            }

            Log.d(TAG, "Parsed " + videos.size() + " videos from response");

        } catch (Exception e) {
            Log.e(TAG, "Error parsing video response: " + e.getMessage(), e);
        }

        return videos;
    }

    /**
     * 直接解析视频数组
     */
    private void parseDirectVideoArray(String json, List<NetworkVideoResponse.NetworkVideoData> videos) {
        // Expects one wrapping character at each end and strips them. For text shorter than 2
        // characters substring throws, and the error is logged with nothing added.
        try {
            // 移除开头和结尾的 [ ]
            String arrayContent = json.substring(1, json.length() - 1);
            String[] videoArrayObjects = splitJsonObjects(arrayContent);

            for (String videoJson : videoArrayObjects) {
                if (videoJson.trim().isEmpty()) continue;
                NetworkVideoResponse.NetworkVideoData videoData = parseSingleVideoData(videoJson);
                if (videoData != null) {
                    videos.add(videoData);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing direct video array: " + e.getMessage(), e);
        }
    }

    /**
     * URL解码处理 - 支持多层URL编码
     */
    private String decodeUrlEncodedJson(String encodedData) {
        // Decodes one or more layers of percent-encoding. If the first decode throws, the original
        // text is returned; a failure in a later layer keeps the last good layer.
        if (encodedData == null) {
            return null;
        }

        try {
            // 清理可能存在的无效URL编码字符
            String sanitized = sanitizeUrlEncoding(encodedData);
            // URLDecoder also turns each + into a space.
            String decoded = URLDecoder.decode(sanitized, StandardCharsets.UTF_8.name());

            // 逐层解码，直到没有更多的%字符或不再变化为止；后续层解码失败时保留当前结果
            while (decoded.contains("%") && !decoded.equals(sanitized)) {
                // Example: %257B decodes to %7B, which still holds a % and differs from the input,
                // so it is decoded again to {; the next check finds no % and the loop ends. Text
                // that the first decode left unchanged skips the loop.
                String next;
                try {
                    next = URLDecoder.decode(decoded, StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    break;
                }
                if (next.equals(decoded)) {
                    break;
                }
                decoded = next;
            }

            return decoded;
        } catch (Exception e) {
            // A lone % at the very end survives sanitizing, makes the first decode throw, and
            // lands here.
            Log.w(TAG, "URL decoding failed, returning original data: " + e.getMessage());
            return encodedData; // 返回原始数据而不是完全失败
        }
    }

    /**
     * 清理可能存在的无效URL编码字符
     */
    private String sanitizeUrlEncoding(String input) {
        // Escapes each % that isn't followed by two hex digits, so 50%off becomes 50%25off, which
        // decodes to 50%off instead of throwing. Text with no % is returned as it is.
        if (input == null || !input.contains("%")) {
            return input;
        }

        StringBuilder sanitized = new StringBuilder();
        int length = input.length();

        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);

            // A % as the very last character isn't rewritten, because this check needs one more
            // character.
            if (c == '%' && i + 1 < length) {
                // 检查是否是有效的%XX格式
                char nextChar = input.charAt(i + 1);
                char nextNextChar = (i + 2 < length) ? input.charAt(i + 2) : '\0';

                // %2F is kept with its two digits, and the loop jumps past them. A % followed by a
                // non-hex character or by the end of the text becomes %25, and the characters
                // after it are copied as they are.
                if (isValidHexDigit(nextChar) && nextNextChar != '\0' && isValidHexDigit(nextNextChar)) {
                    // 有效的%XX格式，保留
                    sanitized.append(c).append(nextChar).append(nextNextChar);
                    i += 2; // 跳过后面两个字符
                } else {
                    // 无效的%格式，替换为%25
                    sanitized.append("%25");
                }
            } else {
                sanitized.append(c);
            }
        }

        return sanitized.toString();
    }

    /**
     * 检查字符是否为有效的十六进制数字
     */
    private boolean isValidHexDigit(char c) {
        // Accepts 0-9 and the letters A-F in either case.
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    /**
     * 分割JSON对象数组
     */
    private String[] splitJsonObjects(String jsonArray) {
        // Walks the array text, tracking string state and brace depth, and cuts out each top-level
        // {...}. Braces inside quoted strings are ignored: {"t":"}"},{"u":1} gives two objects,
        // not three pieces.
        List<String> objects = new ArrayList<>();
        int braceCount = 0;
        boolean inString = false;
        boolean escaped = false;
        int objectStart = 0;

        for (int i = 0; i < jsonArray.length(); i++) {
            char c = jsonArray.charAt(i);

            // The character after a backslash inside a string is skipped, so an escaped quote
            // doesn't end the string.
            if (escaped) {
                escaped = false;
                continue;
            }

            if (c == '\\' && inString) {
                escaped = true;
                continue;
            }

            // Quotes toggle string state wherever they appear, so braces are counted only outside
            // string values.
            if (c == '"') {
                inString = !inString;
                continue;
            }

            if (!inString) {
                if (c == '{') {
                    braceCount++;
                } else if (c == '}') {
                    braceCount--;
                    // Depth back at 0 closes a top-level object, whose text from objectStart is
                    // trimmed and stored. Characters after the last closed object are dropped.
                    if (braceCount == 0 && i > objectStart) {
                        objects.add(jsonArray.substring(objectStart, i + 1).trim());
                        objectStart = i + 1;
                        // 跳过逗号和空格
                        while (objectStart < jsonArray.length()) {
                            // Only commas and spaces are skipped here; a newline or tab stays at
                            // the start of the next piece and is removed by the trim above.
                            char next = jsonArray.charAt(objectStart);
                            if (next == ',' || next == ' ') {
                                objectStart++;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return objects.toArray(new String[0]);
    }

    /**
     * 解析单个视频数据
     */
    private NetworkVideoResponse.NetworkVideoData parseSingleVideoData(String json) {
        // 由 VideoDataService 解析，包含字幕字段
        return videoDataService.parseSingleVideoDataWithSubtitles(json);
    }

    /**
     * 提取可能为null的整数字段
     */
    private Integer extractNullableIntValue(String json, String key) {
        // Reads the raw value up to the first comma, closing brace or closing bracket, strips one
        // pair of surrounding quotes and parses it. "d":30, gives 30 and "d":"30" also gives 30,
        // while "d":null, a missing key or a non-integer gives null.
        int keyStart = json.indexOf("\"" + key + "\":");
        if (keyStart != -1) {
            int valueStart = json.indexOf(":", keyStart) + 1;
            int valueEnd = json.length(); // 默认到字符串末尾

            for (int i = valueStart; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == ',' || c == '}' || c == ']') {
                    valueEnd = i;
                    break;
                }
            }

            String valueStr = json.substring(valueStart, valueEnd).trim();
            if (valueStr.startsWith("\"") && valueStr.endsWith("\"")) {
                valueStr = valueStr.substring(1, valueStr.length() - 1);
            }

            if (!valueStr.isEmpty() && !"null".equals(valueStr)) {
                try {
                    return Integer.parseInt(valueStr);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 转换为Video对象列表
     */
    private List<Video> convertToVideos(List<NetworkVideoResponse.NetworkVideoData> networkVideos) {
        List<Video> videos = new ArrayList<>();

        for (NetworkVideoResponse.NetworkVideoData networkVideo : networkVideos) {
            // 未返回时长时默认 5 分钟
            long durationMs = networkVideo.getDuration() != null ? networkVideo.getDuration() : 5 * 60 * 1000;

            // A missing duration becomes 5 * 60 * 1000 = 300000; a present one is passed on
            // unchanged.
            Video video = new Video(
                    String.valueOf(networkVideo.getId()),
                    networkVideo.getTitle(),
                    networkVideo.getPlayUrl(),
                    durationMs,
                    String.valueOf(networkVideo.getAnchorId()),
                    networkVideo.getCoverUrl(),
                    networkVideo.getSubtitleSegmentVos()
            );
            videos.add(video);
            Log.d(TAG, "Converted video: " + networkVideo.getTitle() +
                    ", duration: " + networkVideo.getDuration() + "s → " + durationMs + "ms");
        }

        return videos;
    }

    /**
     * 更新主播视频列表
     */
    private void updateHostsWithVideos(List<Host> hosts, Map<Integer, List<Video>> hostVideosMap) {
        // Only hosts that have a map entry get a new video list; others, and hosts whose id isn't
        // an integer, keep the list they had. The Host objects are changed in place.
        for (Host host : hosts) {
            try {
                int hostId = Integer.parseInt(host.getId());
                List<Video> videos = hostVideosMap.get(hostId);
                if (videos != null) {
                    host.setVideos(videos);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 缓存到数据库
     */
    private void cacheToDatabase(List<Host> hosts) {
        // Does nothing before initContext; database errors are logged, not thrown.
        if (databaseHelper == null) {
            return;
        }

        try {
            databaseHelper.cacheHosts(hosts);
            Log.d(TAG, "Successfully cached " + hosts.size() + " hosts to database");
        } catch (Exception e) {
            Log.e(TAG, "Error caching to database: " + e.getMessage(), e);
        }
    }

    /**
     * 从数据库缓存加载
     */
    private void loadFromCache() {
        // Replaces the shared list only when the cache holds at least one host, and then restarts
        // both positions at 0.
        if (databaseHelper == null || !databaseHelper.hasCachedData()) {
            return;
        }

        try {
            List<Host> cachedHosts = databaseHelper.getCachedHosts();
            if (cachedHosts != null && !cachedHosts.isEmpty()) {
                hosts.clear();
                hosts.addAll(cachedHosts);
                currentHostIndex = 0;
                currentVideoIndex = 0;
                Log.d(TAG, "Loaded " + cachedHosts.size() + " hosts from cache");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading from cache: " + e.getMessage(), e);
        }
    }

    /**
     * 将主播列表写入数据库缓存
     */
    public void cachePlaybackHosts(List<Host> hosts) {
        // Does nothing before initContext. Unlike cacheToDatabase, it lets exceptions from the
        // database reach the caller.
        if (databaseHelper != null) {
            databaseHelper.cacheHosts(hosts);
        }
    }

    /**
     * 从数据库缓存构建初始hosts列表（用于快速启动）
     */
    public List<Host> buildInitialHostsFromCache() {
        // Never returns null: a missing database, an empty cache or a read error each give an
        // empty list.
        if (databaseHelper == null) {
            Log.w(TAG, "DatabaseHelper is null, cannot build initial hosts from cache");
            return new ArrayList<>();
        }

        try {
            List<Host> cachedHosts = databaseHelper.getCachedHosts();
            
            if (cachedHosts != null && !cachedHosts.isEmpty()) {
                Log.d(TAG, "Built initial hosts from cache: " + cachedHosts.size() + " hosts");
                // A fresh copy, which the caller may change; the shared hosts list is not touched
                // by this method.
                return new ArrayList<>(cachedHosts);
            } else {
                Log.d(TAG, "No cached hosts found in database");
                return new ArrayList<>();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error building initial hosts from cache: " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }


    /**
     * 合并主播列表：更新已存在的主播，追加新主播
     */
    private void mergeHostsPreservingFirst(List<Host> networkHosts) {
        // Keeps the existing order, updates hosts whose id also comes from the network, and
        // appends network-only hosts at the end. Hosts absent from the network stay. Ids compare
        // by string equality.
        if (networkHosts == null || networkHosts.isEmpty()) {
            Log.w(TAG, "Network hosts is empty, cannot merge");
            return;
        }

        // 获取网络返回的主播ID集合
        Set<String> networkHostIds = new HashSet<>();
        // A set of the network ids makes the membership check for each existing host a hash
        // lookup.
        for (Host host : networkHosts) {
            networkHostIds.add(host.getId());
        }

        // 遍历现有主播列表，更新已存在的主播信息
        for (Host existingHost : this.hosts) {
            // Example: existing A, B and network B, C give A, an updated B, then a new copy of C.
            String hostId = existingHost.getId();
            if (networkHostIds.contains(hostId)) {
                // 更新现有主播信息
                Host networkHost = findHostById(networkHosts, hostId);
                if (networkHost != null) {
                    updateHostInMemory(existingHost, networkHost);
                    Log.d(TAG, "Updated existing host: " + existingHost.getName() + 
                            ", videos updated: " + networkHost.getVideos().size());
                }
            }
        }

        // 添加网络返回的新主播（不在现有列表中的）
        for (Host networkHost : networkHosts) {
            // Linear search over the current list, which already holds the hosts appended earlier
            // in this loop, so an id repeated in networkHosts is added once.
            boolean exists = false;
            for (Host existingHost : this.hosts) {
                if (existingHost.getId().equals(networkHost.getId())) {
                    exists = true;
                    break;
                }
            }
            
            if (!exists) {
                // 添加新主播到列表末尾
                List<Video> videos = networkHost.getVideos();
                // A copied video list, so later changes to networkHost's list don't show up in the
                // stored host.
                List<Video> videosCopy = videos != null ? new ArrayList<>(videos) : new ArrayList<>();
                Host newHost = new Host(
                        networkHost.getId(),
                        networkHost.getName(),
                        networkHost.getAvatarUrl(),
                        networkHost.getDescription(),
                        videosCopy
                );
                this.hosts.add(newHost);
                Log.d(TAG, "Added new host: " + newHost.getName() + 
                        ", videos: " + videosCopy.size());
            }
        }

        // 重置当前索引
        currentHostIndex = 0;
        // Both positions go back to the first host and video, even if the host being watched kept
        // its place.
        currentVideoIndex = 0;

        Log.d(TAG, "Successfully merged hosts: total " + this.hosts.size());
    }

    /**
     * 从内存缓存获取主播列表（如果当前有数据）
     */
    private List<Host> getCachedHostsFromMemory() {
        // A copy of the list, or null rather than an empty list when there are no hosts.
        if (hosts != null && !hosts.isEmpty()) {
            return new ArrayList<>(hosts);
        }
        return null;
    }

    /**
     * 同步获取网络数据
     */
    private List<Host> fetchHostsFromNetworkSync() {
        // Blocking form of the host fetch for pool threads. It returns the converted hosts,
        // possibly an empty list, or null on a registration failure, a timeout or any error. It
        // does not touch the shared list.
        try {
            // 检查设备是否已注册
            String deviceId = UserManager.getInstance().getDeviceId();
            if (deviceId == null || deviceId.isEmpty()) {
                Log.d(TAG, "Device ID not found when fetching hosts, registering device...");

                // 使用同步方式注册设备
                CompletableFuture<String> deviceRegFuture = new CompletableFuture<>();
                // Turns the registration callback into a future so this thread can block on it.
                UserManager.getInstance().registerDevice(new UserManager.DeviceRegistrationCallback() {
                    @Override
                    public void onSuccess(String deviceId) {
                        deviceRegFuture.complete(deviceId);
                    }

                    @Override
                    public void onError(String error) {
                        deviceRegFuture.completeExceptionally(new Exception(error));
                    }
                });

                // Waits at most 12 seconds; a timeout or a registration error ends the fetch with
                // null.
                try {
                    // 等待设备注册完成
                    deviceRegFuture.get(12, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to register device when fetching hosts: " + e.getMessage());
                    return null;
                }
            }

            String response = getHttpClient().sendGetRequest("https://media-api.example/api/zoocast/users/recommendAnchors");
            NetworkHostResponse hostResponse = parseNetworkResponse(response);

            if (hostResponse != null && hostResponse.getData() != null) {
                List<Host> newHosts = convertToHosts(hostResponse.getData());
                Log.d(TAG, "Successfully fetched " + newHosts.size() + " hosts from network");
                return newHosts;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching hosts from network: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 回调接口 - 数据变更回调
     */
    public interface DataChangeCallback {
        /**
         * Can fire twice for one request, once early from triggerImmediateCallback and again after
         * all hosts are done; each call gets a copy of the host list.
         */
        void onDataChanged(List<Host> hosts);

        void onError(String error);
    }

    /**
     * 回调接口 - 网络回调
     */
    public interface NetworkCallback {
        /**
         * onSuccess gets the freshly parsed hosts, whose video lists are empty.
         */
        void onSuccess(List<Host> hosts);

        void onError(String error);
    }

    /**
     * 回调接口 - 视频获取回调
     */
    public interface VideoCallback {
        /**
         * Carries the host id so one callback can serve requests for several hosts; the videos are
         * the raw network records.
         */
        void onSuccess(int hostId, List<NetworkVideoResponse.NetworkVideoData> videos);

        void onError(int hostId, String error);
    }

    /**
     * 回调接口 - 所有视频获取完成回调
     */
    public interface AllVideosCallback {
        /**
         * onAllVideosComplete also fires at once for an empty host list.
         */
        void onAllVideosComplete();

        void onError(String error);
    }

    /**
     * 拉取最新数据并通知变更
     */
    public void getDataWithChangeNotification(Context context, DataChangeCallback callback) {
        // Sets up the context only when none is set yet, then starts the background refresh and
        // returns at once. Only a failure to start it is reported here.
        try {
            // 确保 applicationContext 已初始化
            if (applicationContext == null) {
                initContext(context);
            }

            Log.d(TAG, "Getting data with change notification...");

            // 异步拉取最新数据
            fetchAndUpdateCache(callback);

        } catch (Exception e) {
            Log.e(TAG, "Error in getDataWithChangeNotification: " + e.getMessage(), e);
            if (callback != null) {
                callback.onError("获取数据失败: " + e.getMessage());
            }
        }
    }

    /**
     * 拉取最新数据并更新变化
     * 流程：
     * 1. 拉取主播列表数据
     * 2. 拉取所有主播的视频
     * 3. 更新内存数据并通知UI
     */
    private void fetchAndUpdateCache(DataChangeCallback callback) {
        // Runs on the pool: fetches the host list, then starts the per-host video fetches. If the
        // host list is null or empty, the task ends and callback hears nothing.
        CompletableFuture.runAsync(() -> {
            try {
                Log.d(TAG, "Fetching network data for cache comparison...");

                // Step 1: 拉取主播列表数据
                List<Host> networkHosts = fetchHostsFromNetworkSync();
                if (networkHosts == null || networkHosts.isEmpty()) {
                    Log.w(TAG, "Failed to fetch network data");
                    return;
                }

                // Step 2: 拉取主播的视频
                fetchAllVideosAndCompare(networkHosts, callback);
                
            } catch (Exception e) {
                // fetchAllVideosAndCompare only schedules work and returns, so errors in the video
                // tasks are not caught here.
                Log.e(TAG, "Error in fetchAndUpdateCache: " + e.getMessage(), e);
                if (callback != null) {
                    callback.onError("网络数据获取失败: " + e.getMessage());
                }
            }
        }, executorService);
    }

    /**
     * 拉取所有主播的视频
     */
    private void fetchAllVideosAndCompare(List<Host> networkHosts, DataChangeCallback callback) {
        // Passes straight through to fetchAllVideosWithPagination.
        fetchAllVideosWithPagination(networkHosts, callback);
    }


    /**
     * 并行拉取所有主播的首页视频
     * 第一个主播的视频到达且不为空时立即回调，全部完成后再次回调
     */
    private void fetchAllVideosWithPagination(List<Host> networkHosts, DataChangeCallback callback) {
        // Starts one pool task per host for its first page of 10 videos. If host 0 returns any
        // videos, an early onDataChanged fires while the rest may still be loading. After all
        // tasks end, each host's videos are applied, the shared list is replaced by networkHosts,
        // and onDataChanged fires again.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Map<Integer, List<Video>> hostVideosMap = new HashMap<>();
        // 使用数组作为容器，用于在lambda中修改
        final boolean[] firstHostLoaded = {false};

        // 为所有主播创建异步任务
        for (int i = 0; i < networkHosts.size(); i++) {
            // The list position is captured because only the task for index 0 may trigger the
            // early callback.
            final int index = i;
            final Host networkHost = networkHosts.get(i);
            
            try {
                final int hostId = Integer.parseInt(networkHost.getId());
                
                CompletableFuture<Void> hostFuture = CompletableFuture.runAsync(() -> {
                    try {
                        // Only the first page is requested for each host on this path.
                        List<NetworkVideoResponse.NetworkVideoData> videos =
                            fetchVideosForHostSync(hostId, 0, 10);
                        List<Video> convertedVideos = convertToVideos(videos);

                        synchronized (hostVideosMap) {
                            hostVideosMap.put(hostId, convertedVideos);
                        }

                        Log.d(TAG, "Fetched " + convertedVideos.size() + " videos for host " + networkHost.getName());

                        // 第一个主播的视频到达时立即回调
                        if (!firstHostLoaded[0] && index == 0 && convertedVideos.size() > 0) {
                            // Only the index-0 task writes this flag, so it is set at most once;
                            // the final pass reads it after all tasks have ended.
                            firstHostLoaded[0] = true;
                            Log.d(TAG, "🚀 First host videos loaded! Triggering immediate callback for fast startup");

                            // 立即回调，让UI显示第一个主播的视频
                            synchronized (hostVideosMap) {
                                // Runs under the map's lock, so no other task adds an entry while
                                // the temporary list is built. Hosts whose videos have not arrived
                                // yet get empty lists in this early pass.
                                triggerImmediateCallback(networkHosts, hostVideosMap, callback);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error fetching videos for host " + networkHost.getName() +
                            ": " + e.getMessage(), e);
                    }
                }, executorService);

                futures.add(hostFuture);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid host ID format: " + networkHost.getId(), e);
            }
        }

        // 等待所有任务完成，然后进行最终更新
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // The final pass runs after every host task has finished and always reports through
        // onDataChanged, also when host 0 came back empty and the fast path never fired.
        allFutures.thenRun(() -> {
            try {
                // The flag only changes the log message; the final update and callback below run
                // either way.
                if (!firstHostLoaded[0]) {
                    Log.d(TAG, "Final callback after all hosts loaded");
                }

                // 更新所有主播的视频列表
                updateHostsWithVideos(networkHosts, hostVideosMap);

                // 更新内存主播列表
                updateHostsFromNetwork(networkHosts);

                // 通知数据变更
                if (callback != null) {
                    // By here each host with a map entry has its videos, the shared list holds
                    // networkHosts with both positions at 0, and the callback gets a copy.
                    callback.onDataChanged(new ArrayList<>(this.hosts));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in cache comparison: " + e.getMessage(), e);
                if (callback != null) {
                    callback.onError("缓存对比失败：" + e.getMessage());
                }
            }
        }).exceptionally(throwable -> {
            // Entered only if the chain failed exceptionally. The videos that did arrive are still
            // applied and reported through onDataChanged rather than onError.
            Log.e(TAG, "Some video fetch operations failed: " + throwable.getMessage(), throwable);
            // 即使有失败，也要更新已获取的数据
            updateHostsWithVideos(networkHosts, hostVideosMap);
            updateHostsFromNetwork(networkHosts);
            if (callback != null) {
                callback.onDataChanged(new ArrayList<>(this.hosts));
            }
            return null;
        });
    }

    /**
     * 触发即时回调，让UI快速显示
     */
    private void triggerImmediateCallback(List<Host> networkHosts, 
                                          Map<Integer, List<Video>> hostVideosMap, 
                                          DataChangeCallback callback) {
        // Applies the videos collected so far to the network Host objects themselves, gives hosts
        // without an entry an empty list, and makes this the shared list; a copy goes to the
        // callback. Errors are logged, and then no callback fires.
        try {
            // 构建临时hosts列表包含所有主播（视频数据可能不完整）
            List<Host> tempHosts = new ArrayList<>();
            for (Host host : networkHosts) {
                int hostId = -1;
                try {
                    hostId = Integer.parseInt(host.getId());
                    List<Video> videos = hostVideosMap.get(hostId);

                    if (videos != null) {
                        // setVideos changes the same Host objects that the final pass later
                        // updates and installs again.
                        host.setVideos(videos);
                    } else {
                        host.setVideos(new ArrayList<>());
                    }
                    tempHosts.add(host);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid host ID: " + host.getId(), e);
                    // ID 无法解析的主播也保留在列表中
                    tempHosts.add(host);
                }
            }
            
            // 更新全局hosts列表
            updateHostsFromNetwork(tempHosts);
            
            // 立即回调
            if (callback != null) {
                callback.onDataChanged(new ArrayList<>(this.hosts));
            }
            
            Log.d(TAG, "✅ Immediate callback triggered with " + tempHosts.size() + " hosts");
        } catch (Exception e) {
            Log.e(TAG, "Error in triggerImmediateCallback: " + e.getMessage(), e);
        }
    }

    /**
     * 循环分页拉取指定主播的全部视频
     */
    private List<NetworkVideoResponse.NetworkVideoData> fetchVideosWithPagination(int hostId) {
        // Follows cursors until a short or empty page or a request error, collecting every video.
        // With page size 10, a first page of 10 whose last id is 87 leads to a request with
        // cursorId=87; a second page of 4 stops the loop, giving 14 videos.
        List<NetworkVideoResponse.NetworkVideoData> allVideos = new ArrayList<>();
        int cursorId = 0;
        int pageSize = 10;

        // 添加停止标志
        boolean shouldStop = false;

        while (!shouldStop) {
            String url = "https://media-api.example/api/zoocast/video/list?anchorId=" + hostId + "&pageSize=" + pageSize;

            // 如果用户已登录,添加userId参数
            if (UserManager.getInstance().isUserLoggedIn()) {
                User currentUser = UserManager.getInstance().getCurrentUser();
                if (currentUser != null && currentUser.getUserId() != 0) {
                    url += "&userId=" + currentUser.getUserId();
                }
            }

            if (cursorId > 0) {
                url += "&cursorId=" + cursorId;
            }

            String response;
            try {
                // A failed request ends the loop but keeps the pages already collected.
                response = getHttpClient().sendGetRequest(url);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching videos with pagination for host " + hostId + ", cursorId " + cursorId + ": " + e.getMessage(), e);
                break;
            }

            List<NetworkVideoResponse.NetworkVideoData> videos = parseVideoResponse(response);

            // parseVideoResponse returns an empty list on parse errors, so a bad page also stops
            // the loop.
            if (videos == null || videos.isEmpty()) {
                break;
            }

            // A full page means there may be more, so the id of this page's last video becomes the
            // next cursor.
            allVideos.addAll(videos);

            // 检查是否还有更多视频
            if (videos.size() < pageSize) {
                // 没有更多视频了
                shouldStop = true;
            } else {
                // 准备下一次请求
                cursorId = videos.get(videos.size() - 1).getId();
            }
        }

        return allVideos;
    }

    /**
     * 从主播列表中查找指定ID的主播
     */
    private Host findHostById(List<Host> hosts, String hostId) {
        // Returns the first host whose string id equals hostId, or null when there is none or the
        // list is null.
        if (hosts == null) return null;
        for (Host host : hosts) {
            if (host.getId().equals(hostId)) {
                return host;
            }
        }
        return null;
    }

    /**
     * 在内存中更新主播信息
     */
    private void updateHostInMemory(Host existingHost, Host networkHost) {
        // Copies name, avatar, description and videos from networkHost onto the existing object,
        // which keeps its identity, so references held elsewhere see the update.
        if (existingHost == null || networkHost == null) return;
        
        existingHost.setName(networkHost.getName());
        existingHost.setAvatarUrl(networkHost.getAvatarUrl());
        existingHost.setDescription(networkHost.getDescription());
        
        // 创建videos的副本，确保新列表对象
        List<Video> networkVideos = networkHost.getVideos();
        // A new list is stored so existingHost doesn't share a list object with networkHost; a
        // null network list becomes an empty one.
        if (networkVideos != null) {
            existingHost.setVideos(new ArrayList<>(networkVideos));
            Log.d(TAG, "Updated " + networkVideos.size() + " videos for host " + networkHost.getName());
        } else {
            existingHost.setVideos(new ArrayList<>());
            Log.d(TAG, "Set empty videos list for host " + networkHost.getName());
        }
        
        Log.d(TAG, "Successfully updated host in memory: " + existingHost.getName());
    }

    /**
     * 从内存中删除主播
     */
    private void removeHostFromMemory(String hostId) {
        // Removes the first host with the given id and restarts the video position; nothing
        // happens when no id matches.
        if (hosts == null || hostId == null) return;
        
        for (int i = 0; i < hosts.size(); i++) {
            Host host = hosts.get(i);
            if (host.getId().equals(hostId)) {
                hosts.remove(i);
                Log.d(TAG, "Removed host from memory: " + host.getName());
                
                // 调整当前索引
                if (currentHostIndex >= hosts.size() && currentHostIndex > 0) {
                    // Pulls the host position back when it now points past the end: with 3 hosts
                    // and position 2, removing any host leaves 2 hosts and position 1. Position 0
                    // is left alone even if the list became empty.
                    currentHostIndex = hosts.size() - 1;
                }
                currentVideoIndex = 0;
                return;
            }
        }
    }

    /**
     * 根据网络返回的主播顺序重新排列本地列表
     * 1. 移除不在网络返回列表中的主播
     * 2. 按照网络返回的顺序重新排列
     * 3. 保持当前播放的主播位置
     */
    private void reorderHostsAccordingToNetwork(List<Host> networkHosts) {
        // Rebuilds the list in network order. Known hosts are reused as the same objects with
        // their existing videos, unknown ones are added as copies, and hosts the network no longer
        // returns are dropped. The host being watched keeps focus when it survives.
        if (networkHosts == null || networkHosts.isEmpty()) {
            Log.w(TAG, "Network hosts list is empty, cannot reorder");
            return;
        }

        // 创建新的主播列表
        List<Host> reorderedHosts = new ArrayList<>();
        
        // 按照网络返回的顺序添加主播
        for (Host networkHost : networkHosts) {
            // 查找本地是否存在该主播
            Host existingHost = findHostById(hosts, networkHost.getId());
            
            // Matching is by string id against the current list.
            if (existingHost != null) {
                // 已存在，使用已缓存的主播对象（视频数据可能不是最新的）
                reorderedHosts.add(existingHost);
                Log.d(TAG, "Reordered existing host: " + existingHost.getName() + 
                        " (position " + reorderedHosts.size() + ")");
            } else {
                // 不存在，使用网络返回的主播信息
                // 创建一个新的 Host 对象，避免引用问题
                List<Video> newVideos = networkHost.getVideos();
                // A copied video list, so the stored host doesn't share networkHost's list.
                List<Video> videosCopy = newVideos != null ? new ArrayList<>(newVideos) : new ArrayList<>();
                
                Host newHost = new Host(
                        networkHost.getId(),
                        networkHost.getName(),
                        networkHost.getAvatarUrl(),
                        networkHost.getDescription(),
                        videosCopy
                );
                reorderedHosts.add(newHost);
                Log.d(TAG, "Added new host: " + newHost.getName() + 
                        " (position " + reorderedHosts.size() + ")");
            }
        }
        
        // 保存当前播放的主播ID
        String currentHostId = null;
        // The current host's id must be read before hosts is cleared below, since after that the
        // old position no longer points at it.
        if (currentHostIndex >= 0 && currentHostIndex < hosts.size()) {
            currentHostId = hosts.get(currentHostIndex).getId();
        }

        
        // 更新主播列表
        hosts.clear();
        hosts.addAll(reorderedHosts);
        
        // 重新定位当前播放的主播
        if (currentHostId != null) {
            // Example: hosts A, B, C with B current and network order C, B, D give C, B, D with
            // position 1; network order C, D drops B and resets the position to 0.
            boolean found = false;
            for (int i = 0; i < hosts.size(); i++) {
                if (hosts.get(i).getId().equals(currentHostId)) {
                    currentHostIndex = i;
                    found = true;
                    Log.d(TAG, "Current host repositioned to index: " + i);
                    break;
                }
            }
            
            if (!found && !hosts.isEmpty()) {
                currentHostIndex = 0;
                Log.d(TAG, "Current host not found, reset to index 0");
            }
        } else if (!hosts.isEmpty()) {
            currentHostIndex = 0;
        }
        
        // The video position restarts even when the same host stays current.
        currentVideoIndex = 0;

        Log.d(TAG, "Successfully reordered " + hosts.size() + " hosts according to network order");
    }

    /**
     * 获取服务器URL
     */
    public String getServerUrl() {
        // Base address with a trailing slash, so paths are appended without a leading one, as the
        // watch-history request does.
        return "https://media-api.example/";
    }

    /**
     * 【播放历史】拉取观看历史记录
     * 
     * 流程：
     * 1. 调用 getWatchHistory API 拉取指定页的历史记录
     * 2. 获取历史记录中所有视频的 vid
     * 3. 调用接口拉取 vid 对应的视频记录
     * 4. 将历史记录和视频记录合并，组装成 List<WatchHistory>
     * 5. 返回回调接口 onSuccess(List<WatchHistory>)
     * 
     * @param userId 用户ID
     * @param page 页码
     * @param pageSize 每页数量
     * @param callback 回调接口
     */
    public void getWatchHistory(long userId, int page, int pageSize, WatchHistoryCallback callback) {
        // fetchWatchHistoryInternal calls the httpClient field directly, so it is filled here
        // before any task runs.
        if (httpClient == null) {
            httpClient = getHttpClient();
        }

        // Uses two hops on the pool. This task checks the device, and once it is registered
        // fetchWatchHistoryInternal queues a second task for the requests. Results are posted to
        // the main thread through runOnUiThread, and callback is called without a null check, so
        // it must not be null.
        executorService.execute(() -> {
            try {
                // Step 1: 拉取观看历史记录
                StringBuilder historyUrlBuilder = new StringBuilder(getServerUrl() + "api/zoocast/history/getWatchHistory?");
                // For user 5, page 1 and page size 20, the request path ends in
                // getWatchHistory?userId=5&page=1&pageSize=20.
                historyUrlBuilder.append("userId=").append(userId);
                historyUrlBuilder.append("&page=").append(page);
                historyUrlBuilder.append("&pageSize=").append(pageSize);

                Log.d(TAG, "Fetching watch history for user: " + userId + ", page: " + page);

                // 首先检查设备是否已注册
                String deviceId = UserManager.getInstance().getDeviceId();
                if (deviceId == null || deviceId.isEmpty()) {
                    Log.d(TAG, "Device ID not found when fetching watch history for user " + userId + ", registering device...");

                    // 注册设备
                    UserManager.getInstance().registerDevice(new UserManager.DeviceRegistrationCallback() {
                        @Override
                        public void onSuccess(String deviceId) {
                            Log.d(TAG, "Device registered successfully with ID: " + deviceId);
                            // 注册成功后，继续获取观看历史
                            fetchWatchHistoryInternal(userId, page, pageSize, historyUrlBuilder.toString(), callback);
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Failed to register device when fetching watch history: " + error);
                            runOnUiThread(() -> callback.onError("Failed to register device: " + error));
                        }
                    });
                } else {
                    // 设备已注册，直接获取观看历史
                    fetchWatchHistoryInternal(userId, page, pageSize, historyUrlBuilder.toString(), callback);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error fetching watch history for user " + userId + ": " + e.getMessage(), e);
                runOnUiThread(() -> callback.onError("Error fetching watch history: " + e.getMessage()));
            }
        });
    }

    /**
     * 解析观看历史响应数据
     */
    private NetworkWatchHistoryResponse parseWatchHistoryResponse(String response) {
        try {
            // Unlike the host and video parsing, this response is mapped with Gson; malformed JSON
            // gives null.
            Gson gson = new Gson();
            return gson.fromJson(response, NetworkWatchHistoryResponse.class);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing watch history response: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将观看历史记录与视频记录合并，组装成 List<WatchHistory>
     */
    private List<WatchHistory> mergeWatchHistoryWithVideoDetails(
            long userId,
            List<NetworkWatchHistoryResponse.WatchHistoryItem> historyItems,
            List<NetworkVideoResponse.NetworkVideoData> videoDetails) {

        // Keeps the order of historyItems and drops items whose video detail was not returned.
        List<WatchHistory> watchHistoryList = new ArrayList<>();

        // 创建视频详情索引，便于快速查找
        java.util.Map<Integer, NetworkVideoResponse.NetworkVideoData> videoIndex = new java.util.HashMap<>();
        for (NetworkVideoResponse.NetworkVideoData video : videoDetails) {
            // Indexes the details by id; if the same id appears twice, the later record wins.
            videoIndex.put(video.getId(), video);
        }

        // 遍历历史记录，合并视频详情
        for (NetworkWatchHistoryResponse.WatchHistoryItem historyItem : historyItems) {
            NetworkVideoResponse.NetworkVideoData videoDetail = videoIndex.get(historyItem.getVid());

            // A missing duration becomes 0 here, not the 300000 used by convertToVideos; ids are
            // turned into strings for the WatchHistory fields.
            if (videoDetail != null) {
                // 找到对应的视频详情，创建完整的 WatchHistory 对象
                WatchHistory watchHistory = new WatchHistory(
                        String.valueOf(userId),                          // userId
                        String.valueOf(historyItem.getVid()),            // vid
                        historyItem.getWatchTime(),                      // watchTime
                        videoDetail.getPlayUrl(),                        // playUrl
                        videoDetail.getTitle(),                          // title
                        videoDetail.getCoverUrl(),                       // coverUrl
                        String.valueOf(videoDetail.getAnchorId()),       // anchorId
                        videoDetail.getDuration() != null ? videoDetail.getDuration() : 0, // duration
                        videoDetail.getCreateTime(),                     // createTime
                        videoDetail.getSubtitleSegmentVos()              // subtitleSegmentVos
                );
                watchHistoryList.add(watchHistory);
                Log.d(TAG, "Merged watch history for video: " + videoDetail.getTitle() +
                        ", watch time: " + historyItem.getWatchTime());
            } else {
                Log.w(TAG, "Video detail not found for history item vid: " + historyItem.getVid());
            }
        }

        return watchHistoryList;
    }

    /**
     * 内部方法：获取观看历史数据（不包含设备注册逻辑）
     */
    private void fetchWatchHistoryInternal(long userId, int page, int pageSize, String url, WatchHistoryCallback callback) {
        // Runs on the pool: requests the history page, parses it with Gson, fetches details for
        // all its vids, merges them, saves to the database and posts the result.
        executorService.execute(() -> {
            try {
                // Step 1: 拉取观看历史记录
                String historyResponse = httpClient.sendGetRequest(url);

                // A null body is reported as an error, while a parsed result with no items is
                // reported as success with an empty list.
                if (historyResponse != null) {
                    // 解析历史记录响应
                    NetworkWatchHistoryResponse historyResult = parseWatchHistoryResponse(historyResponse);

                    if (historyResult != null && historyResult.getData() != null && !historyResult.getData().isEmpty()) {
                        // Step 2: 获取历史记录中所有视频的 vid
                        StringBuilder vidListBuilder = new StringBuilder();
                        // Joins the vids with commas: items for vids 12, 7 and 30 give 12,7,30,
                        // which VideoDataService uses for one detail lookup.
                        for (int i = 0; i < historyResult.getData().size(); i++) {
                            if (i > 0) {
                                vidListBuilder.append(",");
                            }
                            vidListBuilder.append(historyResult.getData().get(i).getVid());
                        }
                        String vidListStr = vidListBuilder.toString();

                        Log.d(TAG, "Found " + historyResult.getData().size() + " watch history items, fetching video details");

                        // Step 3: 调用接口拉取 vid 对应的视频记录
                        List<NetworkVideoResponse.NetworkVideoData> videoDetails =
                            videoDataService.getVideosById(vidListStr);

                        // Getting no details for a non-empty history is reported as an error.
                        // Otherwise the merged list is saved through databaseHelper before the
                        // callback is posted, which needs initContext to have run.
                        if (videoDetails != null && !videoDetails.isEmpty()) {
                            // Step 4: 将历史记录和视频记录合并，组装成 List<WatchHistory>
                            List<WatchHistory> watchHistoryList =
                                mergeWatchHistoryWithVideoDetails(userId, historyResult.getData(), videoDetails);

                            // Step 5: 缓存观看历史到数据库
                            databaseHelper.saveWatchHistories(userId, watchHistoryList);

                            Log.d(TAG, "Successfully loaded " + watchHistoryList.size() + " watch histories");
                            // 返回 List<WatchHistory>
                            runOnUiThread(() -> callback.onSuccess(watchHistoryList));
                        } else {
                            // 视频详情拉取失败
                            runOnUiThread(() -> callback.onError("Failed to fetch watch history"));
                        }
                    } else {
                        Log.d(TAG, "No watch history found for user: " + userId);
                        runOnUiThread(() -> callback.onSuccess(new ArrayList<>()));
                    }
                } else {
                    // 历史记录拉取失败
                    runOnUiThread(() -> callback.onError("Failed to fetch watch history"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching watch history for user " + userId + ": " + e.getMessage(), e);
                runOnUiThread(() -> callback.onError("Error fetching watch history: " + e.getMessage()));
            }
        });
    }

    /**
     * 在主线程执行
     */
    private void runOnUiThread(Runnable runnable) {
        // Posts to the main looper only when applicationContext is an Application. Otherwise,
        // including before initContext, the runnable does not run and the callback never fires.
        if (applicationContext instanceof Application) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 回调接口 - 观看历史回调
     */
    public interface WatchHistoryCallback {
        /**
         * Both methods are delivered on the main thread through runOnUiThread.
         */
        void onSuccess(List<WatchHistory> watchHistories);
        void onError(String error);
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Clears the shared hosts and stops the pool: queued tasks may finish for up to 10 seconds
        // before running ones are interrupted. The context, database, positions and HTTP client
        // are left as they are.
        if (hosts != null) {
            hosts.clear();
        }
        // 清理线程池
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag after forcing shutdown, so the caller can still see
                // the interruption.
                Thread.currentThread().interrupt();
            }
            // With the pool null, the fetch methods fail until initContext is called again and
            // creates a new one.
            executorService = null;
        }
    }
}
