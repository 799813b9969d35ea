/*
 * Fetches video details by id from a remote endpoint and turns the response into
 * NetworkVideoResponse.NetworkVideoData objects with their subtitle segments. getVideosById first
 * makes sure a device id exists, registering one through UserManager if needed. It then runs the
 * request and receives the result through a CompletableFuture that it blocks on for up to ten
 * seconds. Parsing URL-decodes the body, repeatedly if needed, pulls out the data array and splits
 * it into object strings with a brace scanner. Each object is then parsed with Gson, and subtitles
 * are filled in separately. Failures are logged and mostly become an empty list or null.
 */
package com.selvifen.zoocast.data;

import android.util.Log;

import com.selvifen.zoocast.model.NetworkVideoResponse;
import com.selvifen.zoocast.model.SubtitleSegment;
import com.selvifen.zoocast.net.util.HttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance holds a single HttpClient and Gson for all callers.
 */
public class VideoDataService {
    
    private static final String TAG = "VideoDataService";
    /**
     * Created lazily in getInstance, which is synchronized so that concurrent first calls build
     * only one instance.
     */
    private static VideoDataService instance;
    
    private final HttpClient httpClient;
    private final Gson gson;
    
    // 获取视频详情API端点
    private static final String VIDEO_DETAILS_API_URL = "https://media.example/api/zoocast/video/getVideoById?ids=";
    
    private VideoDataService() {
        this.httpClient = HttpClient.getInstance();
        this.gson = new Gson();
    }
    
    public static synchronized VideoDataService getInstance() {
        if (instance == null) {
            instance = new VideoDataService();
        }
        return instance;
    }
    
    /**
     * 通过视频ID获取详细的视频信息
     * @param videoIds 视频ID参数
     * @return 视频数据列表
     */
    public List<NetworkVideoResponse.NetworkVideoData> getVideosById(String videoIds) {
        // A null or blank id string returns an empty list without any network call.
        if (videoIds == null || videoIds.trim().isEmpty()) {
            Log.w(TAG, "Video IDs is null or empty");
            return new ArrayList<>();
        }
        
        // Completed by whichever path runs: fetchVideoDetailsInternal or the registration error
        // callback.
        CompletableFuture<List<NetworkVideoResponse.NetworkVideoData>> future = new CompletableFuture<>();
        
        // 检查设备ID，如果没有则先注册设备
        String deviceId = UserManager.getInstance().getDeviceId();
        if (deviceId != null && !deviceId.isEmpty()) {
            // 设备ID已存在，直接获取视频详情
            fetchVideoDetailsInternal(videoIds, future);
        } else {
            // 没有设备ID，先注册设备
            Log.d(TAG, "Device ID not found when fetching video details, registering device...");
            // The registration callbacks complete the future, whether they run before or after the
            // wait below starts.
            UserManager.getInstance().registerDevice(new UserManager.DeviceRegistrationCallback() {
                @Override
                public void onSuccess(String registeredDeviceId) {
                    Log.d(TAG, "Device registered successfully with ID: " + registeredDeviceId);
                    // 设备注册成功后，获取视频详情
                    fetchVideoDetailsInternal(videoIds, future);
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "Failed to register device when fetching video details: " + error);
                    future.complete(new ArrayList<>());
                }
            });
        }
        
        try {
            // 等待异步结果，最多等待10秒
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Error waiting for video details fetch: " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * 内部方法：获取视频详情（设备ID已确保存在）
     * @param videoIds 视频ID参数
     * @param future 异步结果
     */
    private void fetchVideoDetailsInternal(String videoIds, CompletableFuture<List<NetworkVideoResponse.NetworkVideoData>> future) {
        try {
            // videoIds is appended exactly as given, with no URL encoding, so the caller supplies
            // the final query value.
            String url = VIDEO_DETAILS_API_URL + videoIds;
            Log.d(TAG, "Fetching video details: " + url);
            
            // The request runs on the thread that called this method: the caller's own thread, or
            // the thread that delivered the registration callback.
            String response = httpClient.sendGetRequest(url);
            
            if (response != null) {
                List<NetworkVideoResponse.NetworkVideoData> videos = parseVideoDetailsResponse(response);
                future.complete(videos);
            } else {
                Log.e(TAG, "Failed to get video details - null response");
                future.complete(new ArrayList<>());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching video details: " + e.getMessage(), e);
            future.complete(new ArrayList<>());
        }
    }
    
    /**
     * 通过单个视频ID获取视频详情
     * @param videoId 视频ID
     * @return 视频数据
     */
    public NetworkVideoResponse.NetworkVideoData getVideoById(String videoId) {
        // Sends the single id through the same ids query and returns only the first parsed result,
        // or null when nothing came back.
        List<NetworkVideoResponse.NetworkVideoData> videos = getVideosById(videoId);
        return videos.isEmpty() ? null : videos.get(0);
    }
    
    /**
     * 解析视频详情响应
     * @param jsonResponse JSON响应
     * @return 视频数据列表
     */
    public List<NetworkVideoResponse.NetworkVideoData> parseVideoDetailsResponse(String jsonResponse) {
        try {
            // 首先解码URL编码的JSON字符串
            String decodedResponse = decodeUrlEncodedJson(jsonResponse);
            
            // 记录解码后的响应
            Log.d(TAG, "Decoded JSON response: " + decodedResponse.substring(0, Math.min(decodedResponse.length(), 200)) + "...");
            
            // 检查响应是否是包含data字段的对象结构
            if (decodedResponse.startsWith("{") && decodedResponse.endsWith("}")) {
                // 尝试提取data字段内容
                String dataArrayValue = extractDataFieldValue(decodedResponse);
                
                // The data value comes back as JSON text, so an array reads like [{...},{...}];
                // its outer brackets are cut off before splitting.
                if (dataArrayValue != null && !dataArrayValue.isEmpty() && 
                    dataArrayValue.startsWith("[") && dataArrayValue.endsWith("]")) {
                    // 提取对象数组
                    String objectsJson = dataArrayValue.substring(1, dataArrayValue.length() - 1);
                    
                    // 手动分割JSON对象
                    String[] videoObjects = splitJsonObjects(objectsJson);
                    
                    // 解析视频对象
                    List<NetworkVideoResponse.NetworkVideoData> videos = new ArrayList<>();
                    
                    // Whitespace-only pieces are skipped, and objects that fail to parse come back
                    // null and are dropped.
                    for (String videoObj : videoObjects) {
                        if (!videoObj.trim().isEmpty()) {
                            NetworkVideoResponse.NetworkVideoData video = parseSingleVideoDataWithSubtitles(videoObj);
                            if (video != null) {
                                videos.add(video);
                            }
                        }
                    }
                    
                    Log.d(TAG, "Successfully parsed " + videos.size() + " videos with subtitle support");
                    // Taken whenever the body is an object holding a data array, even an empty
                    // one, so the array fallback below is not tried.
                    return videos;
                }
            }
            
            // 如果上述方法失败，先尝试一下直接解析数组
            try {
                // Fallback for a body that is itself a JSON array of videos; an object body
                // without a data array fails here and ends with an empty list.
                NetworkVideoResponse.NetworkVideoData[] videos = 
                    gson.fromJson(decodedResponse, NetworkVideoResponse.NetworkVideoData[].class);
                Log.d(TAG, "Parsed " + videos.length + " videos in legacy format");
                // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from
                // this result.
                return Arrays.asList(videos);
            } catch (Exception arrayException) {
                // 数组解析失败，记录并继续
                Log.w(TAG, "Failed to parse as legacy array format: " + arrayException.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing video details response: " + e.getMessage(), e);
        }
        
        return new ArrayList<>();
    }
    
    /**
     * 解析单个视频数据，支持字幕信息
     * @param videoJson 单个视频的JSON字符串
     * @return 视频数据对象
     */
    public NetworkVideoResponse.NetworkVideoData parseSingleVideoDataWithSubtitles(String videoJson) {
        try {
            // 第一步：使用标准解析处理基本字段
            JsonObject jsonObject = JsonParser.parseString(videoJson).getAsJsonObject();
            // A deep copy is used so removing the subtitle key does not affect jsonObject, which
            // the second step still reads.
            JsonObject basicFields = jsonObject.deepCopy();
            // Removed so Gson does not bind the subtitle field itself; segments are parsed one by
            // one below.
            basicFields.remove("subtitleSegmentVos");
            NetworkVideoResponse.NetworkVideoData video = gson.fromJson(basicFields, NetworkVideoResponse.NetworkVideoData.class);
            
            // 第二步：处理字幕信息
            if (jsonObject.has("subtitleSegmentVos")) {
                try {
                    JsonElement subtitleElement = jsonObject.get("subtitleSegmentVos");
                    // An explicit JSON null leaves the subtitle field null.
                    if (!subtitleElement.isJsonNull()) {
                        // A value that is neither null nor an array throws here, and the catch
                        // below sets an empty list.
                        JsonArray subtitleArray = subtitleElement.getAsJsonArray();
                        List<SubtitleSegment> subtitleSegments = new ArrayList<>();
                        
                        for (int i = 0; i < subtitleArray.size(); i++) {
                            JsonElement segmentElement = subtitleArray.get(i);
                            // Segments that fail to parse return null and are left out, so one bad
                            // segment does not drop the rest.
                            SubtitleSegment segment = parseSubtitleSegment(segmentElement);
                            if (segment != null) {
                                subtitleSegments.add(segment);
                            }
                        }
                        
                        video.setSubtitleSegmentVos(subtitleSegments);
                        Log.d(TAG, "Parsed " + subtitleSegments.size() + " subtitle segments for video " + video.getId());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error parsing subtitles for video " + video.getId() + ": " + e.getMessage());
                    // 即使字幕解析失败，也保留基本字段
                    video.setSubtitleSegmentVos(new ArrayList<>());
                }
            } else {
                // 没有字幕字段时设置为空列表
                video.setSubtitleSegmentVos(new ArrayList<>());
                Log.d(TAG, "No subtitle data found for video " + video.getId());
            }
            
            return video;
            
        } catch (Exception e) {
            // Malformed JSON or a non-object value ends up here as null, which the callers skip.
            Log.e(TAG, "Error parsing single video data: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 解析单个字幕片段
     * @param segmentJson 字幕片段JSON元素
     * @return SubtitleSegment对象
     */
    private SubtitleSegment parseSubtitleSegment(JsonElement segmentJson) {
        try {
            JsonObject segmentObj = segmentJson.getAsJsonObject();
            // Missing keys fall back to defaults; for example {"text":"hi","beginTime":1000} gives
            // index 0, text "hi", begin 1000 and end 0.
            int index = segmentObj.has("index") ? segmentObj.get("index").getAsInt() : 0;
            String text = segmentObj.has("text") ? segmentObj.get("text").getAsString() : "";
            long beginTime = segmentObj.has("beginTime") ? segmentObj.get("beginTime").getAsLong() : 0L;
            long endTime = segmentObj.has("endTime") ? segmentObj.get("endTime").getAsLong() : 0L;
            
            return new SubtitleSegment(index, text, beginTime, endTime);
        } catch (Exception e) {
            Log.w(TAG, "Error parsing subtitle segment: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 解析视频详情响应（旧版，单个对象解析失败时记录并跳过）
     * @param jsonResponse JSON响应
     * @return 视频数据列表
     */
    private List<NetworkVideoResponse.NetworkVideoData> parseVideoDetailsResponseLegacy(String jsonResponse) {
        // Follows the same steps as parseVideoDetailsResponse, with a try/catch around each
        // object. Its array fallback has no separate guard, so a failure there lands in the outer
        // catch.
        try {
            String decodedResponse = decodeUrlEncodedJson(jsonResponse);
            
            if (decodedResponse.startsWith("{") && decodedResponse.endsWith("}")) {
                String dataArrayValue = extractDataFieldValue(decodedResponse);
                
                if (dataArrayValue != null && !dataArrayValue.isEmpty() && 
                    dataArrayValue.startsWith("[") && dataArrayValue.endsWith("]")) {
                    String[] videoObjects = splitJsonObjects(dataArrayValue.substring(1, dataArrayValue.length() - 1));
                    List<NetworkVideoResponse.NetworkVideoData> videos = new ArrayList<>();
                    
                    for (String videoObj : videoObjects) {
                        if (!videoObj.trim().isEmpty()) {
                            try {
                                NetworkVideoResponse.NetworkVideoData video = parseSingleVideoDataWithSubtitles(videoObj);
                                if (video != null) {
                                    videos.add(video);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing video object: " + videoObj, e);
                            }
                        }
                    }
                    return videos;
                }
            }
            
            return Arrays.asList(gson.fromJson(decodedResponse, NetworkVideoResponse.NetworkVideoData[].class));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing video details response: " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 从JSON中提取data字段的值
     * @param json JSON字符串
     * @return data字段的值
     */
    private String extractDataFieldValue(String json) {
        try {
            // Returns data serialized back to compact JSON text, so a JSON null becomes the text
            // null. A missing key or unparsable input gives null.
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
            if (jsonObject.has("data")) {
                return jsonObject.get("data").toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error extracting data field: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * 手动分割JSON对象
     * @param json JSON字符串，不包含数组括号
     * @return 分割后的JSON对象数组
     */
    private String[] splitJsonObjects(String json) {
        // Splits the inside of a JSON array into top-level object strings by counting braces that
        // are outside string literals.
        List<String> objects = new ArrayList<>();
        StringBuilder currentObject = new StringBuilder();
        // Current brace depth; an object is complete when it returns to zero.
        int bracketCount = 0;
        boolean insideString = false;
        boolean escaping = false;
        
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            
            // 处理转义字符
            if (escaping) {
                // A backslash and the character after it are copied together without being
                // interpreted, so an escaped quote does not toggle insideString.
                currentObject.append(c);
                escaping = false;
                continue;
            }
            
            if (c == '\\') {
                currentObject.append(c);
                escaping = true;
                continue;
            }
            
            // 处理字符串
            if (c == '"') {
                // Quotes toggle string mode, so braces inside string values never change the
                // depth.
                insideString = !insideString;
                currentObject.append(c);
                continue;
            }
            
            // 如果在字符串内部，直接添加字符
            if (insideString) {
                currentObject.append(c);
                continue;
            }
            
            // 处理JSON结构
            if (c == '{') {
                bracketCount++;
                currentObject.append(c);
            } else if (c == '}') {
                bracketCount--;
                currentObject.append(c);
                
                // 如果bracketCount为0，说明一个完整的对象已结束
                if (bracketCount == 0) {
                    // For example, {"a":{"b":1}}, {"c":"}"} splits into two strings: the nested
                    // object returns the depth to 1, not 0, and the quoted brace is ignored.
                    objects.add(currentObject.toString());
                    currentObject = new StringBuilder();
                    
                    // 跳过逗号和空格
                    while (i + 1 < json.length() && 
                          (json.charAt(i + 1) == ',' || 
                           json.charAt(i + 1) == ' ' ||
                           json.charAt(i + 1) == '\n' ||
                           json.charAt(i + 1) == '\r' ||
                           json.charAt(i + 1) == '\t')) {
                        // Separators are skipped only right after an object closes; other
                        // characters between objects stay in the buffer.
                        i++;
                    }
                }
            } else {
                // Characters outside any object, such as a number element in a mixed array, are
                // kept in the current buffer.
                currentObject.append(c);
            }
        }
        
        // 处理可能的不完整对象
        if (currentObject.length() > 0) {
            // Leftover text, such as an unclosed object or a non-object element, becomes the last
            // element; parsing it later gives null and it is dropped.
            objects.add(currentObject.toString());
        }
        
        return objects.toArray(new String[0]);
    }
    
    /**
     * 解码URL编码的JSON字符串
     * @param urlEncodedJson URL编码的JSON字符串
     * @return 解码后的JSON字符串
     */
    private String decodeUrlEncodedJson(String urlEncodedJson) {
        // A null input is passed through as null.
        if (urlEncodedJson == null) {
            return null;
        }
        
        try {
            // 预处理输入字符串，确保所有以 % 开头的序列都是有效的十六进制编码
            String sanitized = sanitizeUrlEncoding(urlEncodedJson);
            
            // URLDecoder turns %xx sequences into UTF-8 bytes and also turns every '+' into a
            // space, including any '+' inside JSON values.
            String decoded = URLDecoder.decode(sanitized, StandardCharsets.UTF_8.name());
            
            // 检查解码后是否还包含URL编码字符，递归解码
            while (decoded.contains("%") && !decoded.equals(sanitized)) {
                try {
                    // Handles bodies that were encoded more than once, for example %257B becomes
                    // %7B, then {. It stops when a pass changes nothing or decoding throws,
                    // returning the last good result.
                    String newDecoded = URLDecoder.decode(decoded, StandardCharsets.UTF_8.name());
                    // 防止无限循环的安全检查
                    if (newDecoded.equals(decoded)) {
                        break;
                    }
                    decoded = newDecoded;
                } catch (Exception e) {
                    // 如果解码失败，返回当前解码的结果
                    return decoded;
                }
            }
            
            return decoded;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error decoding URL encoded JSON: " + e.getMessage());
            return urlEncodedJson; // 如果解码失败，返回原始字符串
        }
    }
    
    /**
     * 清理URL编码字符串，修复无效的%xx序列
     * @param input 输入字符串
     * @return 清理后的字符串
     */
    private String sanitizeUrlEncoding(String input) {
        if (input == null) {
            return null;
        }
        
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '%') {
                // 检查后面是否有两个字符且都是有效的十六进制数字
                if (i + 2 < input.length()) {
                    // For example, "%7B%zz" keeps %7B but drops only the % of %zz, so the result
                    // is "%7Bzz".
                    String hexStr = input.substring(i + 1, i + 3);
                    try {
                        // 尝试解析为十六进制
                        int val = Integer.parseInt(hexStr, 16);
                        if (val >= 0 && val <= 255) {
                            // 有效的转义序列
                            result.append(c);
                            result.append(hexStr);
                            i += 2; // 跳过这两个已处理的字符
                            continue;
                        } else {
                            // 超出范围，视为无效
                            Log.w(TAG, "Skipping invalid hex encoding: %" + hexStr);
                        }
                    } catch (NumberFormatException e) {
                        // 非法的十六进制编码，跳过%字符
                        Log.w(TAG, "Skipping invalid hex encoding: %" + hexStr);
                    }
                    // 不添加%字符，相当于移除了无效的转义序列
                } else {
                    // %后不足两个字符，保留原样
                    result.append(c);
                }
            } else {
                // 正常字符，直接添加
                result.append(c);
            }
        }
        return result.toString();
    }
    
    /**
     * 获取视频的字幕数据
     * @param videoId 视频ID
     * @return 字幕片段列表
     */
    public List<SubtitleSegment> getVideoSubtitles(String videoId) {
        // Each call fetches the video again through getVideoById; nothing is cached here.
        NetworkVideoResponse.NetworkVideoData video = getVideoById(videoId);
        if (video != null && video.getSubtitleSegmentVos() != null) {
            return video.getSubtitleSegmentVos();
        }
        return new ArrayList<>();
    }
    
    /**
     * 根据当前播放时间获取对应的字幕片段
     * @param videoId 视频ID
     * @param currentTimeMs 当前播放时间（毫秒）
     * @return 匹配的字幕片段，如果没有则返回null
     */
    public SubtitleSegment getSubtitleAtTime(String videoId, long currentTimeMs) {
        // Returns the first segment in list order whose containsTime matches, so with overlapping
        // segments the earlier one wins. Each call repeats the network fetch.
        List<SubtitleSegment> subtitles = getVideoSubtitles(videoId);
        for (SubtitleSegment segment : subtitles) {
            if (segment.containsTime(currentTimeMs)) {
                return segment;
            }
        }
        return null;
    }
}
