/*
 * Keeps the signed-in user in memory, mirrors it to the local database, and runs the server calls
 * for accounts, assets, sign-in, redeem codes, letters and profile edits on a shared two-thread
 * pool. initContext must run once before the network methods, because it sets up the database
 * helper, HTTP client, video service and main-thread handler and loads the cached user. Most
 * operations follow one path: check input on the caller's thread, send the request in the
 * background, parse the JSON with Gson, update currentUser through saveUser, then report through
 * one of the callback interfaces declared alongside. The device id and the last letter fetch time
 * live in SharedPreferences, while tokens, assets and the letter send count travel on the User
 * row.
 */
package com.selvifen.zoocast.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvifen.zoocast.database.DatabaseHelper;
import com.selvifen.zoocast.model.Letter;
import com.selvifen.zoocast.model.NetworkAnchorWatchRankResponse;
import com.selvifen.zoocast.model.NetworkAssetsOverviewResponse;
import com.selvifen.zoocast.model.NetworkDeviceRegistryResponse;
import com.selvifen.zoocast.model.NetworkLetterResponse;
import com.selvifen.zoocast.model.NetworkRedeemResponse;
import com.selvifen.zoocast.model.NetworkResponse;
import com.selvifen.zoocast.model.NetworkSignInResponse;
import com.selvifen.zoocast.model.NetworkUserDetailResponse;
import com.selvifen.zoocast.model.NetworkUserResponse;
import com.selvifen.zoocast.model.NetworkVideoResponse;
import com.selvifen.zoocast.model.User;
import com.selvifen.zoocast.net.util.HttpClient;
import com.selvifen.zoocast.util.Const;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UserManager
 * Client-side user management singleton containing user data and statistical information
 * Global unique instance
 */
public class UserManager {
    
    // Log TAG
    private static final String TAG = "UserManager";
    
    // Global single instance
    private static UserManager instance;
    
    // Application context
    private Context applicationContext;
    
    // Context for SharedPreferences
    private Context context;
    
    // Current user object
    private User currentUser;
    
    // Database Helper
    private DatabaseHelper databaseHelper;
    
    // HTTP client
    private HttpClient httpClient;
    
    // JSON serializer
    private Gson gson;
    
    // Device unique identifier
    private String deviceId;
    
    // Thread Pool
    private ExecutorService executorService;

    // VideoDataService instance for video data operations
    private VideoDataService videoDataService;
    
    // Main thread Handler
    private Handler mainHandler;
    
    // SharedPreferences related constants
    private static final String PREFS_NAME = "user_manager_prefs";
    /**
     * Holds the newest sent or reply time seen by the last incremental letter fetch;
     * getLetterNewReply sends it as startTime, and 0 means no earlier fetch has been saved.
     */
    private static final String KEY_LAST_REQUEST_TIME = "last_request_time";
    /**
     * Stores the id returned by the registry endpoint, and initializeDeviceId reads it back at
     * startup, so the id survives restarts without a new registration.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LETTER_SEND_COUNT = "letter_send_count";
    
    /**
     * Constructor
     */
    private UserManager() {
        // Two worker threads serve every async method, so at most two requests run at once and
        // later ones queue. Chains such as login followed by the detail fetch submit a new task
        // from inside a running one; that only queues it behind the current work.
        this.executorService = Executors.newFixedThreadPool(2);
        // One Gson instance parses every response body here and also serializes subtitle lists in
        // mergeLettersWithVideoDetails.
        this.gson = new GsonBuilder().create();
    }
    
    /**
     * Get global single instance
     */
    public static UserManager getInstance() {
        // The instance is created on the first call. The constructor sets only the pool and Gson,
        // so the database helper, HTTP client, handler and video service stay null until
        // initContext runs.
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Initialize context, services and cached user
     * Only the first call has an effect
     */
    public void initContext(Context context) {
        // The null check on applicationContext turns every later call into a no-op, so the first
        // caller's context is the one kept for SharedPreferences and the cached user is loaded
        // only once.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            this.context = context; // Save the original context for SharedPreferences access
            databaseHelper = DatabaseHelper.getInstance(applicationContext);
            httpClient = HttpClient.getInstance();
            videoDataService = VideoDataService.getInstance();
            // Most async methods post their callbacks through this handler to reach the main
            // thread; until this line runs the field is null.
            mainHandler = new Handler(android.os.Looper.getMainLooper());
            // The cached user is loaded before initializeDeviceId so that the stored device id can
            // be copied onto that user object.
            loadUserFromCache();
            
            // Initialize device ID
            initializeDeviceId();
        }
    }

    
    /**
     * Initialize device ID
     * Try to load device ID from SharedPreferences
     */
    private void initializeDeviceId() {
        // Without a context the field keeps its current value, which is null until registerDevice
        // succeeds.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Null when the device was never registered. An empty stored value still lands in the
            // field, but only a non-empty one is copied onto a loaded user.
            deviceId = prefs.getString(KEY_DEVICE_ID, null);
            if (deviceId != null && !deviceId.isEmpty() && currentUser != null) {
                currentUser.setDeviceId(deviceId);
            }
        }
    }
    
    /**
     * Register device and get device ID
     * Send device information to server to get device unique identifier
     */
    public void registerDevice() {
        // Fire-and-forget form: the outcome is only written to the log.
        registerDevice(null);
    }
    
    /**
     * Register device and get device ID (with callback)
     * Send device information to server to get device unique identifier
     */
    public void registerDevice(DeviceRegistrationCallback callback) {
        // Fetches the client here so registration can run even if initContext has not set it yet.
        if (httpClient == null) {
            httpClient = HttpClient.getInstance();
        }
        
        // Runs on the shared pool. When a callback is given, each outcome, including exceptions
        // from the request or from parsing, produces one callback posted to the main thread.
        CompletableFuture.runAsync(() -> {
            try {
                // Collect device information
                String osVersion = Build.VERSION.RELEASE;
                String deviceModel = Build.MODEL;
                String appVersion = getAppVersion();
                
                // Build request parameters
                Map<String, String> params = new java.util.HashMap<>();
                // The server assigns the id, so the request always carries an empty deviceId
                // value.
                params.put("deviceId", ""); // Initially empty, get result from server
                params.put("osType", "android");
                params.put("osVersion", osVersion);
                params.put("deviceModel", deviceModel);
                params.put("appVersion", appVersion);
                
                // Send POST request to device registration interface
                String response = httpClient.sendPostRequest("https://media-api.example/api/zoocast/users/registry", params);
                
                if (response != null) {
                    // Gson returns null for an empty body; the isSuccess call on the next line
                    // then throws, and the catch block reports the error.
                    NetworkDeviceRegistryResponse deviceResponse = gson.fromJson(response, NetworkDeviceRegistryResponse.class);
                    
                    if (deviceResponse.isSuccess()) {
                        // A success status alone is not enough: only a non-null, non-empty id is
                        // accepted, and anything else goes to the error branch.
                        String newDeviceId = deviceResponse.getDeviceIdFromData();
                        if (newDeviceId != null && !newDeviceId.isEmpty()) {
                            // Save device ID
                            deviceId = newDeviceId;
                            
                            // Save to SharedPreferences
                            if (context != null) {
                                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                // apply() queues the write in the background; the field set just
                                // above already serves reads for the rest of this session.
                                prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
                            }
                            
                            // Update current user object
                            if (currentUser != null) {
                                currentUser.setDeviceId(deviceId);
                                // Re-saving writes the id into the user row too; saveUser also
                                // reassigns currentUser to the same object.
                                saveUser(currentUser);
                            }
                            
                            Log.d(TAG, "Device registered successfully: " + deviceId);
                            
                            // Callback success
                            if (callback != null) {
                                // The lambda reads the deviceId field when the runnable runs on
                                // the main thread, not a copy taken at this point.
                                mainHandler.post(() -> callback.onSuccess(deviceId));
                            }
                        } else {
                            String errorMsg = "Device registration failed: empty deviceId in response";
                            Log.e(TAG, errorMsg);
                            if (callback != null) {
                                mainHandler.post(() -> callback.onError(errorMsg));
                            }
                        }
                    } else {
                        // getStatusMsg may be null, in which case the message ends with the text
                        // null through string concatenation.
                        String errorMsg = "Device registration failed: " + deviceResponse.getStatusMsg();
                        Log.e(TAG, errorMsg);
                        if (callback != null) {
                            mainHandler.post(() -> callback.onError(errorMsg));
                        }
                    }
                } else {
                    String errorMsg = "Device registration request failed: null response";
                    Log.e(TAG, errorMsg);
                    if (callback != null) {
                        mainHandler.post(() -> callback.onError(errorMsg));
                    }
                }
                
            } catch (Exception e) {
                String errorMsg = "Device registration error: " + e.getMessage();
                Log.e(TAG, errorMsg, e);
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(errorMsg));
                }
            }
        }, executorService);
    }
    
    /**
     * Device registration callback interface
     */
    public interface DeviceRegistrationCallback {
        /**
         * Called on the main thread with the id just stored in the field and in SharedPreferences.
         */
        void onSuccess(String deviceId);
        void onError(String error);
    }
    
    /**
     * Get application version
     */
    private String getAppVersion() {
        try {
            if (context != null) {
                String packageName = context.getPackageName();
                // Reads versionName from the package manager; a missing context or any lookup
                // failure falls through to the fixed default below.
                return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting app version: " + e.getMessage());
        }
        return "1.0.0"; // Default app version
    }
    
    /**
     * Get device unique identifier
     */
    public String getDeviceId() {
        // Null before the first successful registration when nothing is stored in
        // SharedPreferences.
        return deviceId;
    }

    /**
     * Get database helper instance
     * Provide database access for other components
     */
    public DatabaseHelper getDatabaseHelper() {
        // Null until initContext runs.
        return databaseHelper;
    }
    
    /**
     * Load user information from local cache
     * Refresh details and assets from server if the cached user is logged in
     */
    private void loadUserFromCache() {
        try {
            Log.d(TAG, "Loading user from cache...");
            if (databaseHelper != null) {
                // The helper decides which stored row is the current user; a row whose isLoggedIn
                // is false is still kept in currentUser and only skips the refresh.
                currentUser = databaseHelper.getCurrentUser();
                Log.d(TAG, "DatabaseHelper returned user: " + (currentUser != null ? "not null" : "null"));
                if (currentUser != null) {
                    Log.d(TAG, "User details from database:");
                    Log.d(TAG, "  - userId: " + currentUser.getUserId());
                    Log.d(TAG, "  - phone: " + currentUser.getPhone());
                    Log.d(TAG, "  - token: " + (currentUser.getToken() != null ? "exists (" + currentUser.getToken().length() + " chars)" : "null"));
                    Log.d(TAG, "  - isLoggedIn: " + currentUser.isLoggedIn());
                    
                    // Only a logged-in cached user triggers the refresh chain: details first, then
                    // assets, so the assets request uses the id the server just returned.
                    if (currentUser.isLoggedIn()) {
                        Log.d(TAG, "✓ User loaded from cache successfully: " + currentUser.getUserId() + ", phone: " + currentUser.getPhone());
                        
                        // Fetch user details from server on startup
                        fetchUserDetails(currentUser, new GetUserDetailCallback() {
                            @Override
                            public void onSuccess(User user) {
                                Log.d(TAG, "update successful for user: " + user.getUserId());
                                
                                // Fetch assets overview after user info is successfully updated
                                long userId = user.getUserId();
                                // This request is queued from inside the details callback, which
                                // runs on a pool thread; its own callback arrives on the main
                                // thread.
                                fetchAssetsOverview(userId, new AssetsOverviewCallback() {
                                    @Override
                                    public void onSuccess(User.UserAssets assets) {
                                        Log.d(TAG, "Assets overview fetched: stamps=" + assets.getStamps());
                                    }
                                    
                                    @Override
                                    public void onError(String error) {
                                        Log.w(TAG, "Failed to fetch assets overview on startup: " + error);
                                        // This is non-critical, continue with cached assets
                                    }
                                });
                            }
                            
                            @Override
                            public void onError(String error) {
                                // On failure currentUser keeps the values read from the database.
                                Log.w(TAG, "Failed to fetch user details when startup" + error);
                                // Continue with cached user information on failure
                            }
                        });
                    } else {
                        Log.w(TAG, "✗ User found in cache but not logged in - token: " + (currentUser.getToken() != null ? "exists but empty/invalid" : "null"));
                    }
                } else {
                    Log.d(TAG, "No user found in cache - database returned null");
                }
            } else {
                Log.e(TAG, "DatabaseHelper is null, cannot load user from cache");
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed here so that initContext still goes on to
            // initialize the device id.
            Log.e(TAG, "Error loading user from cache: " + e.getMessage(), e);
        }
    }
    
    /**
     * Send verification code to specified phone number
     */
    public void sendVerifyCode(String phone, SendVerifyCodeCallback callback) {
        // Input checks run on the caller's thread and report synchronously. Only a null, empty or
        // all-whitespace phone is rejected, and the phone is sent untrimmed.
        if (phone == null || phone.trim().isEmpty()) {
            callback.onError("手机号码不能为空");
            return;
        }
        
        // Success, server errors and exceptions from this task are all posted to the main thread.
        CompletableFuture.runAsync(() -> {
            try {
                Log.d(TAG, "Sending verify code to phone: " + phone);
                
                // Build request parameters
                Map<String, String> params = new java.util.HashMap<>();
                params.put("phone", phone);
                
                // Send GET request to send verification code
                String response = httpClient.sendGetRequest("https://media-api.example/api/zoocast/users/sendVerifyCode", params);
                
                if (response != null) {
                    Log.d(TAG, "Send verify code response: " + response);
                    
                    // Parse response
                    NetworkResponse networkResponse = gson.fromJson(response, NetworkResponse.class);
                    
                    if (networkResponse.isSuccess()) {
                        Log.d(TAG, "Verify code sent successfully");
                        mainHandler.post(() -> callback.onSuccess());
                    } else {
                        String errorMsg = networkResponse.getStatusMsg();
                        // A fixed fallback message replaces a missing server message, so onError
                        // on this branch never gets null or an empty string.
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "发送验证码失败";
                        }
                        Log.e(TAG, "Send verify code failed: " + errorMsg);
                        final String finalError = errorMsg;
                        mainHandler.post(() -> callback.onError(finalError));
                    }
                } else {
                    Log.e(TAG, "Send verify code request failed: null response");
                    mainHandler.post(() -> callback.onError("网络请求失败"));
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Send verify code request error: " + e.getMessage(), e);
                final String error = "发送验证码异常: " + e.getMessage();
                mainHandler.post(() -> callback.onError(error));
            }
        }, executorService);
    }
    
    /**
     * Login
     * Send login request to server to get user information
     */
    public void login(String phone, String verifyCode, LoginCallback callback) {
        // Both checks reject blank input synchronously on the caller's thread before any network
        // work starts.
        if (phone == null || phone.trim().isEmpty()) {
            callback.onError("手机号码不能为空");
            return;
        }
        
        if (verifyCode == null || verifyCode.trim().isEmpty()) {
            callback.onError("验证码不能为空");
            return;
        }
        
        // Unlike sendVerifyCode, this method never posts through mainHandler: every callback from
        // this task runs on a pool thread, so UI code in the callback has to switch to the main
        // thread itself.
        CompletableFuture.runAsync(() -> {
            try {
                Log.d(TAG, "Starting login request for phone: " + phone);
                
                // Build request parameters
                Map<String, String> params = new java.util.HashMap<>();
                params.put("phone", phone);
                params.put("verifyCode", verifyCode);
                
                // Send GET request to login interface
                String response = httpClient.sendGetRequest("https://media-api.example/api/zoocast/users/login", params);
                
                if (response != null) {
                    // The response body carries tokens, so it is not logged
                    Log.d(TAG, "Login response received");
                    
                    // Parse response
                    NetworkUserResponse networkResponse = gson.fromJson(response, NetworkUserResponse.class);
                    
                    if (networkResponse.isSuccess()) {
                        // Only the user id and the two tokens come from this response; nickname,
                        // avatar and other profile fields arrive later from fetchUserDetails.
                        NetworkUserResponse.UserData userData = networkResponse.getData();
                        
                        // Create user object, initially only fill login related information
                        User user = new User();
                        user.setUserId(userData.getUserId());
                        user.setToken(userData.getToken());
                        user.setRefreshToken(userData.getRefreshToken());
                        user.setPhone(phone); // Save phone number from login request
                        // Assets start from the UserAssets defaults until the detail or asset
                        // fetch fills them.
                        user.setAssets(new User.UserAssets()); // Set default assets
                        
                        // Save user to local cache
                        saveUser(user);
                        
                        // Fetch detailed user information
                        fetchUserDetails(user, new GetUserDetailCallback() {
                            @Override
                            public void onSuccess(User userWithDetails) {
                                Log.d(TAG, "Login successful for user: " + userWithDetails.getUserId());
                                callback.onSuccess(userWithDetails);
                            }
                            
                            @Override
                            public void onError(String error) {
                                Log.w(TAG, "Failed to fetch user details after login: " + error);
                                // Fall back to basic user information
                                Log.d(TAG, "Login successful for user: " + user.getUserId());
                                // This basic user is already currentUser and stored in the
                                // database, carrying the phone number from the request.
                                callback.onSuccess(user);
                            }
                        });
                    } else {
                        String errorMsg = networkResponse.getStatusMsg();
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "登录失败";
                        }
                        Log.e(TAG, "Login failed: " + errorMsg);
                        callback.onError(errorMsg);
                    }
                } else {
                    Log.e(TAG, "Login request failed: null response");
                    callback.onError("网络请求失败");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Login request error: " + e.getMessage(), e);
                callback.onError("登录请求异常: " + e.getMessage());
            }
        }, executorService);
    }
    
    /**
     * Save user information
     * Save user information to local cache
     */
    private void saveUser(User user) {
        try {
            Log.d(TAG, "Saving user: userId=" + user.getUserId() + ", phone=" + user.getPhone() + ", token=" + (user.getToken() != null ? "exists" : "null"));
            // currentUser is replaced before the database write, so the in-memory user changes
            // even when the write throws or the helper is null.
            currentUser = user;
            if (databaseHelper != null) {
                databaseHelper.insertOrUpdateUser(user);
                Log.d(TAG, "User saved to database successfully: " + user.getUserId());
            } else {
                Log.e(TAG, "DatabaseHelper is null, cannot save user to database");
            }
        } catch (Exception e) {
            // Failures are only logged; callers of saveUser get no signal that the database write
            // did not happen.
            Log.e(TAG, "Error saving user: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get current user information
     */
    public User getCurrentUser() {
        return currentUser;
    }
    
    /**
     * Check if user is logged in
     */
    public boolean isUserLoggedIn() {
        // Needs both a loaded user and User.isLoggedIn, so a cached row that is not logged in
        // reports false.
        return currentUser != null && currentUser.isLoggedIn();
    }
    
    /**
     * Logout
     * Clear user information and related data
     */
    public void logout() {
        try {
            Log.d(TAG, "User logout: " + (currentUser != null ? currentUser.getUserId() : "null"));
            
            // Get current user ID for data cleanup
            long currentUserId = (currentUser != null) ? currentUser.getUserId() : -1;
            
            if (currentUser != null && databaseHelper != null) {
                // Clear all data related to the current user
                databaseHelper.clearWatchHistoriesForUser(currentUserId);
                databaseHelper.clearVideoProgressForUser(currentUserId);
                databaseHelper.deleteUser();
            } else if (databaseHelper != null) {
                // If current user is null, still try to delete user from database
                databaseHelper.deleteUser();
            }
            
            // Reached only when the database calls above did not throw; an exception jumps to the
            // catch block and leaves currentUser set.
            currentUser = null;
            
            Log.d(TAG, "User logged out successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Error during logout: " + e.getMessage(), e);
        }
    }
    
    /**
     * Update current user information
     * Update user information in database
     */
    public boolean updateCurrentUser(User updatedUser) {
        try {
            if (updatedUser == null) {
                Log.e(TAG, "Cannot update null user");
                return false;
            }
            
            // Ensure the updated user has the same id as current user
            if (currentUser == null || currentUser.getUserId() != updatedUser.getUserId()) {
                Log.e(TAG, "Cannot update different user or current user is null");
                return false;
            }
            
            // Update current user object
            currentUser.copyFrom(updatedUser);
            
            // Save updated user to database
            if (databaseHelper != null) {
                // True is returned only when this write completes without throwing.
                databaseHelper.insertOrUpdateUser(currentUser);
                Log.d(TAG, "User updated successfully: " + updatedUser.getUserId());
                return true;
            } else {
                Log.e(TAG, "Database helper is null, cannot update user");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating user: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Get current user's token
     */
    public String getCurrentUserToken() {
        // Null when no user is loaded, and also when the loaded user has no token.
        if (currentUser != null) {
            return currentUser.getToken();
        }
        return null;
    }
    
    /**
     * Get current user ID
     */
    public long getCurrentUserId() {
        // Returns 0 with no user; fetchCurrentUserDetails and fetchCurrentAssetsOverview need an
        // id above 0, so 0 reads as not logged in.
        if (currentUser != null) {
            return currentUser.getUserId();
        }
        return 0;
    }

    /**
     * Get current user's phone number
     */
    public String getCurrentUserPhone() {
        if (currentUser != null) {
            return currentUser.getPhone();
        }
        return null;
    }
    
    /**
     * Update user tokens
     * Synchronize to local cache after refreshing tokens
     */
    public void updateUserTokens(String newToken, String newRefreshToken) {
        // No-op with no user loaded; otherwise the new tokens reach memory and the database
        // through saveUser.
        if (currentUser != null) {
            currentUser.setToken(newToken);
            currentUser.setRefreshToken(newRefreshToken);
            saveUser(currentUser);
            Log.d(TAG, "User tokens updated: " + currentUser.getUserId());
        }
    }
    
    /**
     * Get current user stamps
     */
    public int getUserStamps() {
        // Returns 0 when there is no user or the user has no assets object.
        if (currentUser != null && currentUser.getAssets() != null) {
            return currentUser.getAssets().getStamps();
        }
        return 0;
    }
    
    /**
     * Update user assets
     */
    public void updateUserAssets(User.UserAssets assets) {
        // Replaces the whole assets object and persists it; with no user loaded the values are
        // dropped.
        if (currentUser != null) {
            currentUser.setAssets(assets);
            saveUser(currentUser);
            Log.d(TAG, "User assets updated - stamps: " + assets.getStamps() + 
                  ", diamonds: " + assets.getDiamonds() + ", points: " + assets.getPoints());
        }
    }
    
    /**
     * Deduct user stamps
     * Deduct stamps from local cache; internal test users are never charged
     */
    public boolean consumeStamps(int amount) {
        // Returns false when there is no user or no assets object. The test-user check sits inside
        // this branch, so a test user without assets also gets false.
        boolean canConsume = false;
        if (currentUser != null && currentUser.getAssets() != null) {
            // Check if it's an internal test user
            if (isInternalTestUser()) {
                // Internal test users always succeed and their stamp balance stays unchanged.
                return true;
            }
            
            int currentStamps = currentUser.getAssets().getStamps();
            // Worked example: with 5 stamps, amount 3 leaves 2 and returns true, while amount 6
            // leaves 5 and returns false. The change is local and persisted through saveUser; no
            // server call is made here.
            if (currentStamps >= amount) {
                currentUser.getAssets().setStamps(currentStamps - amount);
                saveUser(currentUser);
                canConsume = true;
                Log.d(TAG, "Stamps consumed: " + amount + ", remaining: " + (currentStamps - amount));
            } else {
                Log.w(TAG, "Insufficient stamps: current=" + currentStamps + ", required=" + amount);
            }
        }
        return canConsume;
    }
    
    /**
     * Check if current user is an internal test user
     */
    private boolean isInternalTestUser() {
        if (currentUser != null && currentUser.getPhone() != null) {
            String currentUserPhone = currentUser.getPhone();
            // Compares the whole phone string against each entry of the constant list, ignoring
            // case.
            for (String testPhone : Const.InternalTestUsers.TEST_USER_PHONES) {
                if (currentUserPhone.equalsIgnoreCase(testPhone)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Get user details
     * Get detailed user information from server
     */
    public void fetchUserDetails(long userId, GetUserDetailCallback callback) {
        // The detail callback runs directly on the pool thread, not via mainHandler. On success a
        // freshly built User replaces currentUser, so any User field not set below starts from a
        // new User's defaults.
        CompletableFuture.runAsync(() -> {
            try {
                Log.d(TAG, "Fetching user details for userId: " + userId);
                
                // Build request parameters
                Map<String, String> params = new java.util.HashMap<>();
                params.put("userId", String.valueOf(userId));
                
                // Send GET request to get user details
                String response = httpClient.sendGetRequest("https://media-api.example/api/zoocast/users/getUserInfo", params);
                
                if (response != null) {
                    Log.d(TAG, "User details response: " + response);
                    
                    // Parse response
                    NetworkUserDetailResponse networkResponse = gson.fromJson(response, NetworkUserDetailResponse.class);
                    
                    if (networkResponse.isSuccess()) {
                        NetworkUserDetailResponse.UserData userData = networkResponse.getData();
                        
                        // Create user object, fill detailed information
                        User user = new User();
                        user.setUserId(userData.getUserId());
                        user.setPhone(userData.getPhone());
                        user.setNickName(userData.getNickName());
                        user.setAvatarUrl(userData.getAvatarUrl());
                        user.setFollowersCount(userData.getFollowersCount());
                        user.setTotalListenDuration(userData.getTotalListenDuration());
                        user.setActivityScore(userData.getActivityScore());
                        user.setInteractionCount(userData.getInteractionCount());
                        user.setBadgeCount(userData.getBadgeCount());
                        
                        // Use old token information since the interface doesn't return new tokens
                        if (currentUser != null) {
                            user.setToken(currentUser.getToken());
                            user.setRefreshToken(currentUser.getRefreshToken());
                            user.setLetterSendCount(currentUser.getLetterSendCount());
                        }
                        // Taken from the manager field, which is still null before registration.
                        user.setDeviceId(deviceId);
                        
                        // Process asset information from server
                        if (userData.getDiamonds() != null && userData.getStamps() != null && userData.getPoints() != null) {
                            User.UserAssets assets = new User.UserAssets(
                                userData.getDiamonds(),
                                userData.getStamps(),
                                userData.getPoints()
                            );
                            user.setAssets(assets);
                            Log.d(TAG, "Server provided asset data - diamonds: " + userData.getDiamonds() + 
                                  ", stamps: " + userData.getStamps() + ", points: " + userData.getPoints());
                        } else {
                            // Use existing assets from current user when server doesn't provide asset data
                            if (currentUser != null && currentUser.getAssets() != null) {
                                user.setAssets(currentUser.getAssets());
                                Log.d(TAG, "Server did not provide asset data, using existing current user assets - diamonds: " + 
                                      currentUser.getAssets().getDiamonds() + ", stamps: " + currentUser.getAssets().getStamps() + 
                                      ", points: " + currentUser.getAssets().getPoints());
                            } else {
                                // Only use default values if current user has no assets
                                user.setAssets(new User.UserAssets());
                                Log.d(TAG, "Server did not provide asset data and no current user assets, using default values");
                            }
                        }
                        
                        // Save user to local cache
                        saveUser(user);
                        currentUser = user;
                        
                        Log.d(TAG, "User details fetched successfully: " + user.getUserId());
                        callback.onSuccess(user);
                    } else {
                        String errorMsg = networkResponse.getStatusMsg();
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "获取用户信息失败";
                        }
                        Log.e(TAG, "User details fetch failed: " + errorMsg);
                        callback.onError(errorMsg);
                    }
                } else {
                    Log.e(TAG, "User details request failed: null response");
                    callback.onError("网络请求失败");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "User details request error: " + e.getMessage(), e);
                callback.onError("获取用户信息异常: " + e.getMessage());
            }
        }, executorService);
    }
    
    /**
     * Get current user details
     * Convenient method to get details using stored user ID
     */
    public void fetchCurrentUserDetails(GetUserDetailCallback callback) {
        // Needs a positive id; a user whose id is 0 or below is reported as not logged in without
        // any request.
        if (currentUser != null && currentUser.getUserId() > 0) {
            fetchUserDetails(currentUser.getUserId(), callback);
        } else {
            callback.onError("用户未登录");
        }
    }
    
    /**
     * Get user details (use User object)
     * Use the user ID stored in the User object to get details
     */
    private void fetchUserDetails(User user, GetUserDetailCallback callback) {
        // Lets login and the startup refresh share the id-based request.
        fetchUserDetails(user.getUserId(), callback);
    }
    
    /**
     * Get user asset overview
     * Get user diamond, stamp, and points information from server
     */
    public void fetchAssetsOverview(long userId, AssetsOverviewCallback callback) {
        // Non-positive ids fail synchronously on the caller's thread; every later outcome is
        // posted to the main thread.
        if (userId <= 0) {
            callback.onError("用户未登录");
            return;
        }
        
        CompletableFuture.runAsync(() -> {
            try {
                // Build POST request parameters
                Map<String, String> params = new java.util.HashMap<>();
                params.put("userId", String.valueOf(userId));
                
                Log.d(TAG, "Fetching assets overview for userId: " + userId);
                
                // Send POST request
                String response = httpClient.sendPostRequest("https://media-api.example/api/zoocast/assets/overview", params);
                
                if (response != null) {
                    Log.d(TAG, "Assets overview response: " + response);
                    
                    // Parse response
                    NetworkAssetsOverviewResponse assetsResponse = gson.fromJson(response, NetworkAssetsOverviewResponse.class);
                    
                    // A success status without a data block is treated as a failure.
                    if (assetsResponse.isSuccess() && assetsResponse.getData() != null) {
                        NetworkAssetsOverviewResponse.AssetsData assetsData = assetsResponse.getData();
                        
                        // Create UserAssets object
                        User.UserAssets assets = new User.UserAssets();
                        assets.setDiamonds(assetsData.getDiamonds());
                        assets.setStamps(assetsData.getStamps());
                        assets.setPoints(assetsData.getPoints());
                        
                        // Update current user's assets if available
                        if (currentUser != null && currentUser.getUserId() == userId) {
                            currentUser.setAssets(assets);
                            saveUser(currentUser);
                        }
                        
                        // Return result on main thread
                        mainHandler.post(() -> callback.onSuccess(assets));
                    } else {
                        String errorMsg = assetsResponse.getStatusMsg();
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "获取资产信息失败";
                        }
                        Log.e(TAG, "Fetch assets overview failed: " + errorMsg);
                        final String finalError = errorMsg;
                        mainHandler.post(() -> callback.onError(finalError));
                    }
                } else {
                    Log.e(TAG, "HTTP request failed for assets overview");
                    mainHandler.post(() -> callback.onError("网络请求失败"));
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error fetching assets overview: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("获取资产失败: " + e.getMessage()));
            }
        }, executorService);
    }
    
    /**
     * Get current user's asset overview
     * Convenient method to get assets using stored user ID
     */
    public void fetchCurrentAssetsOverview(AssetsOverviewCallback callback) {
        if (currentUser != null && currentUser.getUserId() > 0) {
            fetchAssetsOverview(currentUser.getUserId(), callback);
        } else {
            callback.onError("用户未登录");
        }
    }
    
    /**
     * Exchange code redemption result callback interface
     */
    public interface RedeemCallback {
        void onSuccess(int diamonds, int stamps, int points);
        void onError(String error);
    }
    
    /**
     * Consume redeem code
     * Exchange redeem code for diamonds, stamps, and points
     */
    public void consumeRedeemCode(String redeemCode, RedeemCallback callback) {
        // Only null or empty codes are rejected, so a code of spaces is sent as is. Both checks
        // here report synchronously on the caller's thread.
        if (redeemCode == null || redeemCode.isEmpty()) {
            callback.onError("兑换码不能为空");
            return;
        }
        
        if (currentUser == null || currentUser.getUserId() <= 0) {
            callback.onError("用户未登录");
            return;
        }
        
        CompletableFuture.runAsync(() -> {
            try {
                // Build POST request parameters
                Map<String, String> params = new java.util.HashMap<>();
                params.put("redeemCode", redeemCode);
                // currentUser is read again inside the task, so the id sent belongs to whoever is
                // current when the task runs.
                params.put("userId", String.valueOf(currentUser.getUserId()));
                
                // Include deviceId if available
                if (currentUser.getDeviceId() != null) {
                    // The device id comes from the user object rather than the manager field and
                    // is left out when null.
                    params.put("deviceId", currentUser.getDeviceId());
                }
                
                Log.d(TAG, "Consuming redeem code: " + redeemCode);
                
                // Send POST request
                String response = httpClient.sendPostRequest("https://media-api.example/api/zoocast/redeem-codes/consume", params);
                
                if (response != null) {
                    Log.d(TAG, "Redeem response: " + response);
                    
                    // Parse response
                    NetworkRedeemResponse redeemResponse = gson.fromJson(response, NetworkRedeemResponse.class);
                    
                    if (redeemResponse.isSuccess() && redeemResponse.getData() != null) {
                        NetworkRedeemResponse.RedeemData redeemData = redeemResponse.getData();
                        
                        // Update user assets
                        User.UserAssets assets = currentUser.getAssets();
                        if (assets == null) {
                            assets = new User.UserAssets();
                        }
                        
                        assets.setDiamonds(assets.getDiamonds() + redeemData.getDiamonds());
                        assets.setStamps(assets.getStamps() + redeemData.getStamps());
                        assets.setPoints(assets.getPoints() + redeemData.getPoints());
                        
                        // Update current user and save to database
                        currentUser.setAssets(assets);
                        saveUser(currentUser);
                        
                        // The callback gets the amounts granted by this code, not the new totals.
                        final int finalDiamonds = redeemData.getDiamonds();
                        final int finalStamps = redeemData.getStamps();
                        final int finalPoints = redeemData.getPoints();
                        
                        // Return result on main thread
                        mainHandler.post(() -> callback.onSuccess(finalDiamonds, finalStamps, finalPoints));
                    } else {
                        String errorMsg = redeemResponse.getStatusMsg();
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "兑换失败";
                        }
                        Log.e(TAG, "Redeem failed: " + errorMsg);
                        final String finalError = errorMsg;
                        mainHandler.post(() -> callback.onError(finalError));
                    }
                } else {
                    Log.e(TAG, "HTTP request failed for redeem");
                    mainHandler.post(() -> callback.onError("网络请求失败"));
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error consuming redeem code: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("兑换失败: " + e.getMessage()));
            }
        }, executorService);
    }
    
    /**
     * Sign in
     * Send sign in request to server
     */
    public void signIn(long userId, SignInCallback callback) {
        // Ids of 0 or below are rejected synchronously on the caller's thread.
        if (userId <= 0) {
            callback.onError("用户未登录");
            return;
        }
        
        CompletableFuture.runAsync(() -> {
            try {
                Log.d(TAG, "Starting sign in request for userId: " + userId);
                
                // Build request parameters
                Map<String, String> params = new java.util.HashMap<>();
                params.put("userId", String.valueOf(userId));
                // getInstance returns this same object, so this is the deviceId field, which may
                // be null.
                params.put("deviceId", UserManager.getInstance().getDeviceId());
                
                // Send GET request to sign in interface
                String response = httpClient.sendGetRequest("https://media-api.example/api/zoocast/activity/signIn", params);
                
                if (response != null) {
                    Log.d(TAG, "Sign in response: " + response);
                    
                    // Parse response
                    NetworkSignInResponse networkResponse = gson.fromJson(response, NetworkSignInResponse.class);
                    
                    // The success check comes first, so a response counts as an earlier sign-in
                    // only when it is not a success.
                    if (networkResponse.isSuccess()) {
                        NetworkSignInResponse.SignInData signInData = networkResponse.getData();
                        
                        // A success status with no data, or with rewarded false, goes to onError.
                        if (signInData != null && signInData.isRewarded()) {
                            Log.d(TAG, "Sign in successful, rewarded: " + signInData.isRewarded() + 
                                  ", operationId: " + signInData.getOperationId());
                            
                            // Update user assets after successful sign-in
                            User user = getCurrentUser();
                            if (user != null && user.getAssets() != null) {
                                // Increment stamps by 1 for successful sign-in
                                int currentStamps = user.getAssets().getStamps();
                                // Locally the reward is a fixed increment of one stamp, for
                                // example 4 becomes 5; with no assets object nothing changes
                                // locally.
                                user.getAssets().setStamps(currentStamps + 1);
                                saveUser(user);
                            }
                            
                            mainHandler.post(() -> callback.onSuccess(
                                signInData.isRewarded(), 
                                signInData.getOperationId(),
                                signInData.getBizId()));
                        } else {
                            // Success status but no reward data
                            Log.e(TAG, "Sign in failed: no reward data");
                            mainHandler.post(() -> callback.onError("签到失败：无奖励数据"));
                        }
                    } else if (networkResponse.isAlreadySignedIn()) {
                        // User already signed in today
                        Log.d(TAG, "User already signed in today");
                        // An earlier sign-in is reported through onError with its own message, not
                        // through onSuccess.
                        mainHandler.post(() -> callback.onError("今日已签到"));
                    } else {
                        // Other failure cases
                        String errorMsg = networkResponse.getStatusMsg();
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "签到失败";
                        }
                        Log.e(TAG, "Sign in failed: " + errorMsg);
                        final String finalError = errorMsg;
                        mainHandler.post(() -> callback.onError(finalError));
                    }
                } else {
                    Log.e(TAG, "Sign in request failed: null response");
                    mainHandler.post(() -> callback.onError("网络请求失败"));
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Sign in request error: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("签到请求异常: " + e.getMessage()));
            }
        }, executorService);
    }
    
    /**
     * Get letter reply history (incremental query)
     * Only letters newer than the last stored request time are requested
     */
    public void getLetterNewReply(long userId, GetLetterCallback callback) {
        // Fetches the client here in case initContext has not set it yet.
        if (httpClient == null) {
            httpClient = HttpClient.getInstance();
        }
        
        CompletableFuture.runAsync(() -> {
            try {
                // Read last request time stored locally
                long startTime = getLastRequestTime();
                long latestTimestamp = startTime; // Track the latest timestamp
                
                // The query is built straight into the URL; userId and startTime are numbers, so
                // no escaping is needed.
                String url = "https://media-api.example/api/zoocast/letter/getReplyLetter?userId=" + userId + "&startTime=" + startTime;
                Log.d(TAG, "Fetching letter history for user: " + userId + ", startTime: " + startTime);
                
                String response = httpClient.sendGetRequest(url);
                
                if (response != null) {
                    NetworkLetterResponse letterResponse = gson.fromJson(response, NetworkLetterResponse.class);
                    
                    // A null parse, a missing list or an empty list all give onSuccess with an
                    // empty list and leave the stored time unchanged.
                    if (letterResponse != null && letterResponse.getData() != null && !letterResponse.getData().isEmpty()) {
                        // Collect reply video IDs from letters
                        StringBuilder replyVideoIds = new StringBuilder();
                        // Builds a comma-separated id list, for example ids 12 and 15 give
                        // "12,15"; letters without a reply video are skipped, so no stray comma
                        // appears.
                        for (int i = 0; i < letterResponse.getData().size(); i++) {
                            NetworkLetterResponse.LetterVo letterVo = letterResponse.getData().get(i);
                            
                            String videoId = letterVo.getLetterReplyVideoId();
                            if (videoId != null && !videoId.isEmpty()) {
                                if (replyVideoIds.length() > 0) {
                                    replyVideoIds.append(",");
                                }
                                replyVideoIds.append(videoId);
                            }
                        }
                        
                        // Convert to local Letter objects
                        List<Letter> letters = new ArrayList<>();
                        for (NetworkLetterResponse.LetterVo networkLetter : letterResponse.getData()) {
                            Letter letter = new Letter(
                                userId,
                                networkLetter.getAnchorId(),
                                networkLetter.getLetterSendContent(),
                                networkLetter.getLetterReplyTitle(),
                                networkLetter.getLetterReplyVideoId(),
                                networkLetter.getSentTime(),
                                networkLetter.getReplyTime()
                            );
                            
                            // Set as unread if reply video exists
                            if (networkLetter.getLetterReplyVideoId() != null && !networkLetter.getLetterReplyVideoId().isEmpty()) {
                                // Letters with a reply video are marked unread; letters without
                                // one keep whatever read state the Letter constructor gives them.
                                letter.setRead(false);
                            }
                            
                            letters.add(letter);
                            
                            // Update the latest timestamp based on the later of sentTime and replyTime
                            long letterTimestamp = Math.max(networkLetter.getSentTime(), networkLetter.getReplyTime());
                            if (letterTimestamp > latestTimestamp) {
                                latestTimestamp = letterTimestamp;
                            }
                        }
                        
                        // Get video details based on the collected reply video IDs
                        if (replyVideoIds.length() > 0) {
                            Log.d(TAG, "Found " + letterResponse.getData().size() + " letters, fetching video details for " + replyVideoIds.length() + " videos");
                            // getVideosById returns the list directly on this pool thread, so the
                            // letter callback waits for the video lookup.
                            List<NetworkVideoResponse.NetworkVideoData> videos = videoDataService.getVideosById(replyVideoIds.toString());
                            if (videos != null && !videos.isEmpty()) {
                                // Update corresponding letter objects with video information
                                mergeLettersWithVideoDetails(letters, videos);
                                Log.d(TAG, "Successfully merged " + videos.size() + " video details with letters");
                            }
                        } else {
                            Log.d(TAG, "No reply videos found in letters");
                        }
                        
                        // Save timestamp for the next incremental query; use current time if still 0
                        long newRequestTime = (latestTimestamp == 0) ? System.currentTimeMillis() : latestTimestamp;
                        Log.d(TAG, "Letter history fetched successfully: " + letters.size() + " letters");
                        if (!letters.isEmpty()) {
                            saveLastRequestTime(newRequestTime);
                        }
                        // Letters are delivered on the main thread after the time is saved.
                        mainHandler.post(() -> callback.onSuccess(letters));
                    } else {
                        // No letters found
                        Log.d(TAG, "No letters found for user: " + userId);
                        mainHandler.post(() -> callback.onSuccess(new ArrayList<>()));
                    }
                } else {
                    mainHandler.post(() -> callback.onError("Failed to fetch letter history"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching letter history for user " + userId + ": " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("Error fetching letter history: " + e.getMessage()));
            }
        }, executorService);
    }
    
    /**
     * Get all letter history Interface 1: historyLetter
     */
    public void getLettersAll(long userId, GetLetterCallback callback) {
        // Convenience wrapper asking for page 1 with 20 letters per page.
        getLetters(userId, 1, 20, callback);
    }
    
    /**
     * Get letter history Interface: historyLetter
     */
    public void getLetters(long userId, int page, int pageSize, GetLetterCallback callback) {
        // Fetches the client here in case initContext has not set it yet.
        if (httpClient == null) {
            httpClient = HttpClient.getInstance();
        }
        
        CompletableFuture.runAsync(() -> {
            try {
                // startTime is fixed at 0 and the stored fetch time is never read or written here,
                // so paging through history does not affect getLetterNewReply.
                String url = "https://media-api.example/api/zoocast/letter/historyLetter?userId=" + userId + "&startTime=0&page=" + page + "&pageSize=" + pageSize;                
                String response = httpClient.sendGetRequest(url);
                
                if (response != null) {
                    NetworkLetterResponse letterResponse = gson.fromJson(response, NetworkLetterResponse.class);
                    
                    if (letterResponse != null && letterResponse.getData() != null && !letterResponse.getData().isEmpty()) {
                        // Collect reply video IDs from letters
                        StringBuilder replyVideoIds = new StringBuilder();
                        for (int i = 0; i < letterResponse.getData().size(); i++) {
                            NetworkLetterResponse.LetterVo letterVo = letterResponse.getData().get(i);
                            
                            String videoId = letterVo.getLetterReplyVideoId();
                            if (videoId != null && !videoId.isEmpty()) {
                                if (replyVideoIds.length() > 0) {
                                    replyVideoIds.append(",");
                                }
                                replyVideoIds.append(videoId);
                            }
                        }
                        
                        // Convert to local Letter objects
                        List<Letter> letters = new ArrayList<>();
                        for (NetworkLetterResponse.LetterVo networkLetter : letterResponse.getData()) {
                            Letter letter = new Letter(
                                userId,
                                networkLetter.getAnchorId(),
                                networkLetter.getLetterSendContent(),
                                networkLetter.getLetterReplyTitle(),
                                networkLetter.getLetterReplyVideoId(),
                                networkLetter.getSentTime(),
                                networkLetter.getReplyTime()
                            );
                            
                            // Check if letter is read based on video playback duration
                            if (networkLetter.getLetterReplyVideoId() != null && !networkLetter.getLetterReplyVideoId().isEmpty()) {
                                try {
                                    // Check video playback duration to determine if read
                                    long playbackDuration = databaseHelper.getVideoProgress(userId, networkLetter.getLetterReplyVideoId());
                                    boolean isRead = playbackDuration > 0;
                                    letter.setRead(isRead);
                                    Log.d(TAG, "Letter read status determined by video progress: videoId=" + networkLetter.getLetterReplyVideoId() + 
                                          ", progress=" + playbackDuration + ", isRead=" + isRead);
                                } catch (Exception e) {
                                    Log.w(TAG, "Error checking video progress for letter: " + e.getMessage());
                                    letter.setRead(false); // Default to unread if error occurs
                                }
                            } else {
                                // If no reply video, mark as read
                                letter.setRead(true);
                            }
                            
                            letters.add(letter);
                        }
                        
                        // Get video details based on the collected reply video IDs
                        if (replyVideoIds.length() > 0) {
                            Log.d(TAG, "Found " + letterResponse.getData().size() + " letters, fetching video details for " + replyVideoIds.length() + " videos");
                            List<NetworkVideoResponse.NetworkVideoData> videos = videoDataService.getVideosById(replyVideoIds.toString());
                            if (videos != null && !videos.isEmpty()) {
                                // Update corresponding letter objects with video information
                                mergeLettersWithVideoDetails(letters, videos);
                                Log.d(TAG, "Successfully merged " + videos.size() + " video details with letters");
                            }
                        } else {
                            Log.d(TAG, "No reply videos found in letters");
                        }
                        
                        Log.d(TAG, "Letter history fetched successfully: " + letters.size() + " letters");
                        // Results go to the main thread, as do the empty and error cases below.
                        mainHandler.post(() -> callback.onSuccess(letters));
                    } else {
                        // No letters found
                        Log.d(TAG, "No letters found for user: " + userId);
                        mainHandler.post(() -> callback.onSuccess(new ArrayList<>()));
                    }
                } else {
                    mainHandler.post(() -> callback.onError("Failed to fetch letter history"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching letter history for user " + userId + ": " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("Error fetching letter history: " + e.getMessage()));
            }
        }, executorService);
    }
    
    /**
     * Get letters result callback interface
     */
    public interface GetLetterCallback {
        /**
         * Called on the main thread; the list is empty, not null, when nothing was found.
         */
        void onSuccess(List<Letter> letters);
        void onError(String error);
    }
    
    /**
     * Sign in callback interface
     */
    public interface SignInCallback {
        /**
         * operationId and bizId are passed through from the server's sign-in data.
         */
        void onSuccess(boolean rewarded, long operationId, String bizId);
        void onError(String error);
    }
    
    /**
     * Get user details callback interface
     */
    public interface GetUserDetailCallback {
        /**
         * Called on a pool thread, not the main thread.
         */
        void onSuccess(User user);
        void onError(String error);
    }
    
    /**
     * Get user assets overview callback interface
     */
    public interface AssetsOverviewCallback {
        /**
         * Called on the main thread with the assets just parsed.
         */
        void onSuccess(User.UserAssets assets);
        void onError(String error);
    }
    
    /**
     * Login result callback interface
     */
    public interface LoginCallback {
        /**
         * Called on a pool thread after the request, or synchronously on the caller's thread for
         * blank input.
         */
        void onSuccess(User user);
        void onError(String error);
    }
    
    /**
     * Send verification code result callback interface
     */
    public interface SendVerifyCodeCallback {
        /**
         * Called on the main thread, except for the synchronous blank-phone error.
         */
        void onSuccess();
        void onError(String error);
    }
    
    /**
     * Save letter reply time to local
     */
    private void saveLastRequestTime(long timestamp) {
        // Skipped without a context, in which case the next incremental fetch starts from the old
        // value.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putLong(KEY_LAST_REQUEST_TIME, timestamp).apply();
            Log.d(TAG, "Saved last request time: " + timestamp);
        }
    }
    
    /**
     * Get last letter reply time
     */
    private long getLastRequestTime() {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Defaults to 0, which makes the next incremental fetch return all letters.
            return prefs.getLong(KEY_LAST_REQUEST_TIME, 0);
        }
        return 0;
    }
    
    /**
     * Increment letter send count in database
     */
    public void incrementLetterSendCount() {
        // Increments in memory and persists through saveUser; with no user loaded the count is not
        // stored anywhere.
        if (currentUser != null) {
            // Get current count and increment it
            int currentCount = currentUser.getLetterSendCount();
            currentUser.setLetterSendCount(currentCount + 1);
            
            // Save to database
            saveUser(currentUser);
            
            Log.d(TAG, "Incremented letter send count in database: " + (currentCount + 1));
        } else {
            Log.w(TAG, "Cannot increment letter send count: no current user");
        }
    }
    
    /**
     * Get letter send count from database
     */
    public int getLetterSendCount() {
        // Returns 0 when no user is loaded.
        if (currentUser != null) {
            return currentUser.getLetterSendCount();
        }
        return 0;
    }
    
    /**
     * Merge letter information with video details
     * @param letters List of letters to update
     * @param videos List of video data
     */
    private void mergeLettersWithVideoDetails(List<Letter> letters, List<NetworkVideoResponse.NetworkVideoData> videos) {
        // Create a map of video IDs to video data for quick lookup
        Map<String, NetworkVideoResponse.NetworkVideoData> videoMap = new HashMap<>();
        // Keys are String.valueOf of each video id, so a letter matches only when its reply id
        // equals that text exactly, for example id 42 matches "42"; with duplicate ids the last
        // video wins.
        for (NetworkVideoResponse.NetworkVideoData video : videos) {
            videoMap.put(String.valueOf(video.getId()), video);
        }
        
        // Update each letter with corresponding video details
        for (Letter letter : letters) {
            if (letter.getReplyVideoId() != null && !letter.getReplyVideoId().isEmpty()) {
                // Letters whose video is missing from the list keep only their letter fields.
                NetworkVideoResponse.NetworkVideoData video = videoMap.get(letter.getReplyVideoId());
                if (video != null) {
                    // Set video details to letter
                    letter.setReplyVideoTitle(video.getTitle());
                    letter.setReplyVideoCoverUrl(video.getCoverUrl());
                    letter.setReplyVideoPlayUrl(video.getPlayUrl());
                    letter.setReplyVideoDuration(video.getDuration());
                    letter.setReplyVideoCreateTime(video.getCreateTime());
                    
                    // Handle subtitles from video data
                    if (video.getSubtitleSegmentVos() != null && !video.getSubtitleSegmentVos().isEmpty()) {
                        try {
                            // The subtitle segments are stored as one JSON string on the letter; a
                            // serialization error leaves the previous subtitle value in place.
                            String subtitlesJson = gson.toJson(video.getSubtitleSegmentVos());
                            letter.setReplyVideoSubtitles(subtitlesJson);
                            Log.d(TAG, "Stored " + video.getSubtitleSegmentVos().size() + " subtitle segments for letter video " + video.getId());
                        } catch (Exception e) {
                            Log.e(TAG, "Error converting subtitles to JSON for video " + video.getId() + ": " + e.getMessage());
                        }
                    } else {
                        // No subtitles available
                        letter.setReplyVideoSubtitles(null);
                        Log.d(TAG, "No subtitles found for video " + video.getId());
                    }
                }
            }
        }
    }
    
    /**
     * Decode URL-encoded JSON data
     * Used to process API responses containing URL-encoded data
     */
    private String decodeUrlEncodedJson(String urlEncodedData) {
        // A null input returns null without touching the decoder.
        if (urlEncodedData == null) {
            return null;
        }
        
        try {
            // First sanitize the URL-encoded data to fix invalid sequences
            String sanitizedData = sanitizeUrlEncoding(urlEncodedData);
            
            // Decode URL-encoded data using UTF-8 standard
            String decodedData = java.net.URLDecoder.decode(sanitizedData, StandardCharsets.UTF_8.name());
            
            // Keep decoding while the result still contains URL encoding (multiple encoding case)
            while (decodedData.contains("%") && !decodedData.equals(sanitizedData)) {
                try {
                    String doubleDecoded = java.net.URLDecoder.decode(decodedData, StandardCharsets.UTF_8.name());
                    // Stop once decoding no longer changes the result
                    if (doubleDecoded.equals(decodedData)) {
                        break;
                    }
                    decodedData = doubleDecoded;
                } catch (Exception e) {
                    // Further decoding failed, use the last decoded result
                    break;
                }
            }
            
            return decodedData;
        } catch (Exception e) {
            Log.w(TAG, "URL decoding failed, returning original data: " + e.getMessage());
            // On any error the caller gets the unmodified input back.
            return urlEncodedData;
        }
    }
    
    /**
     * Sanitize URL encoding by fixing invalid escape sequences
     * This handles cases where percent signs are not properly escaped
     */
    private String sanitizeUrlEncoding(String urlEncodedData) {
        // Input without a percent sign is returned unchanged.
        if (urlEncodedData == null || !urlEncodedData.contains("%")) {
            return urlEncodedData;
        }
        
        StringBuilder sanitized = new StringBuilder();
        
        int i = 0;
        int length = urlEncodedData.length();
        
        while (i < length) {
            char currentChar = urlEncodedData.charAt(i);
            
            // A percent sign followed by two hex digits is kept; any other percent sign becomes
            // "%25". Examples: "%41" stays, "%G1" becomes "%25G1", and "%4" at the very end
            // becomes "%254".
            if (currentChar == '%' && i + 1 < length) {
                // Check next two characters to see if they form a valid hex pair
                char nextChar = urlEncodedData.charAt(i + 1);
                // The null char marks that no third character exists, which the check below
                // rejects.
                char afterNext = (i + 2 < length) ? urlEncodedData.charAt(i + 2) : '\0';
                
                // Check if we have a valid hex sequence
                if (isValidHexDigit(nextChar) && 
                    afterNext != '\0' && 
                    isValidHexDigit(afterNext)) {
                    // Valid hex sequence, keep it as is
                    sanitized.append(currentChar).append(nextChar).append(afterNext);
                    // Skips the whole escape so its two digits are not examined again.
                    i += 3;
                } else {
                    // Invalid sequence, escape the percent sign
                    sanitized.append("%25");
                    i += 1;
                }
            } else {
                sanitized.append(currentChar);
                i += 1;
            }
        }
        
        return sanitized.toString();
    }
    
    /**
     * Check if a character is a valid hexadecimal digit
     */
    private boolean isValidHexDigit(char c) {
        // Accepts 0-9 and A-F in either case, the digits a percent escape may use.
        return (c >= '0' && c <= '9') || 
               (c >= 'A' && c <= 'F') || 
               (c >= 'a' && c <= 'f');
    }
    
    /**
     * Extract data field value from JSON string
     * Returns null if the data field is not an array
     */
    private String extractDataFieldValue(String jsonString) {
        try {
            // Find the data field
            int dataStart = jsonString.indexOf("\"data\":");
            if (dataStart == -1) {
                return null;
            }
            
            // Find the start of the data field value
            int valueStart = jsonString.indexOf("[", dataStart);
            if (valueStart == -1) {
                return null;
            }
            
            // Find the matching closing bracket
            int valueEnd = findMatchingBracket(jsonString, valueStart);
            if (valueEnd == -1) {
                return null;
            }
            
            // Returns the array text with both brackets; for {"data":[1,[2]]} the result is
            // [1,[2]].
            return jsonString.substring(valueStart, valueEnd + 1);
        } catch (Exception e) {
            Log.e(TAG, "Error extracting data field: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Find the matching closing bracket for an opening bracket
     */
    private int findMatchingBracket(String text, int startIndex) {
        // Depth counter: each opening bracket adds one and each closing bracket subtracts one, and
        // the index where it returns to 0 closes the bracket at startIndex. startIndex must point
        // at an opening bracket; -1 means the text ended first.
        int count = 0;
        int i = startIndex;
        
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '[') {
                count++;
            } else if (c == ']') {
                count--;
                if (count == 0) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }
    
    /**
     * Manually split JSON objects in array
     */
    private String[] splitJsonObjects(String arrayString) {
        List<String> objects = new ArrayList<>();
        int braceCount = 0;
        int start = 0;
        
        for (int i = 0; i < arrayString.length(); i++) {
            char c = arrayString.charAt(i);
            
            // Tracks brace depth; each time it returns to 0 one object's text ends, and start then
            // moves past any commas and spaces that follow.
            if (c == '{') {
                braceCount++;
            } else if (c == '}') {
                braceCount--;
                if (braceCount == 0) {
                    // Found complete JSON object
                    objects.add(arrayString.substring(start, i + 1));
                    // Skip comma and whitespace
                    start = i + 1;
                    while (start < arrayString.length() && (arrayString.charAt(start) == ',' || arrayString.charAt(start) == ' ')) {
                        start++;
                    }
                    // Setting i to start minus one lets the loop's increment resume scanning at
                    // the next object's first character.
                    i = start - 1; // Will be incremented in loop
                }
            }
        }
        
        return objects.toArray(new String[0]);
    }

    
    /**
     * Save user information to server
     * Include user ID, nickname, and avatar file
     */
    public void saveUserInfoToServer(String nickname, Uri avatarUri, SaveUserInfoCallback callback) {
        // Uses execute instead of CompletableFuture, and every callback from this task runs on the
        // pool thread. currentUser must be set: a null user makes the form building throw, which
        // ends in the catch block as onError.
        executorService.execute(() -> {
            try {
                // API endpoint
                String baseUrl = "https://media-api.example/api/zoocast/users/editUserInfo";
                Log.d(TAG, "Saving user info to server: " + baseUrl);
                
                // Create OkHttpClient, increase timeout
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                        .build();
                
                // Use MultipartBody to send file and form data
                okhttp3.MultipartBody.Builder multipartBuilder = new okhttp3.MultipartBody.Builder()
                        .setType(okhttp3.MultipartBody.FORM)
                        .addFormDataPart("userId", String.valueOf(currentUser.getUserId()))
                        .addFormDataPart("nickname", nickname);
                
                // Add deviceId if available
                String deviceId = getDeviceId();
                if (deviceId != null && !deviceId.isEmpty()) {
                    multipartBuilder.addFormDataPart("deviceId", deviceId);
                }
                
                // Add avatar file (if given)
                if (avatarUri != null) {
                    try {
                        // Get file path from URI
                        java.io.File avatarFile = new java.io.File(avatarUri.getPath());
                        if (avatarFile.exists()) {
                            okhttp3.RequestBody fileRequestBody = okhttp3.RequestBody.create(
                                    okhttp3.MediaType.parse("image/jpeg"), 
                                    avatarFile
                            );
                            multipartBuilder.addFormDataPart("avatar", avatarFile.getName(), fileRequestBody);
                            Log.d(TAG, "Added avatar file to request: " + avatarFile.getName());
                        } else {
                            Log.w(TAG, "Avatar file does not exist: " + avatarUri.getPath());
                        }
                    } catch (Exception e) {
                        // Avatar errors are logged and the profile update goes on without the
                        // file.
                        Log.e(TAG, "Error processing avatar file: " + e.getMessage(), e);
                    }
                }
                
                okhttp3.RequestBody requestBody = multipartBuilder.build();
                
                // Build request
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(baseUrl)
                        .post(requestBody)
                        .addHeader("Accept", "application/json")
                        .build();
                
                // Execute request
                try (okhttp3.Response response = client.newCall(request).execute()) {
                    // Read response body
                    int responseCode = response.code();
                    // The body can be read only once, so it is kept as a string here; an absent
                    // body counts as empty text.
                    String responseBody = response.body() != null ? response.body().string() : "";
                    
                    Log.d(TAG, "Save user info response code: " + responseCode);
                    Log.d(TAG, "Save user info response body: " + responseBody);
                    
                    // Only HTTP 200 passes; any other code, including other 2xx codes, goes to the
                    // network failure branch.
                    if (response.isSuccessful() && responseCode == 200) {
                        // Parse response
                        Map<String, Object> responseData = gson.fromJson(responseBody, Map.class);
                        
                        // Parsing into a raw Map makes Gson read numbers as Double, hence the
                        // Number cast and intValue; a missing statusCode becomes -1 before the
                        // comparison with Const.StatusCode.SUCCESS.
                        Number statusCodeNumber = (Number) responseData.get("statusCode");
                        int statusCode = statusCodeNumber != null ? statusCodeNumber.intValue() : -1;
                        
                        if (statusCode == Const.StatusCode.SUCCESS) {
                            // Successfully saved, update local user information
                            if (currentUser != null) {
                                // Update local user nickname and avatar
                                currentUser.setNickName(nickname);
                                if (avatarUri != null) {
                                    // The stored avatar becomes the local URI string, because this
                                    // response is not read for a server URL.
                                    currentUser.setAvatarUrl(avatarUri.toString());
                                }
                                // Save updated user information to local database
                                saveUser(currentUser);
                            }
                            
                            Log.d(TAG, "User info saved successfully");
                            callback.onSuccess(currentUser);
                        } else {
                            // Server returned error
                            String errorMsg = (String) responseData.get("statusMsg");
                            if (errorMsg == null) {
                                errorMsg = "保存失败";
                            }
                            Log.e(TAG, "Save user info failed: " + errorMsg);
                            callback.onError(errorMsg);
                        }
                    } else {
                        Log.e(TAG, "HTTP request failed: " + responseCode + ", body: " + responseBody);
                        callback.onError("网络请求失败，请重试");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saving user info: " + e.getMessage(), e);
                callback.onError("保存失败: " + e.getMessage());
            }
        });
    }
    
    /**
     * Save user information callback interface
     */
    public interface SaveUserInfoCallback {
        /**
         * Called on the pool thread, with the updated currentUser on success.
         */
        void onSuccess(User user);
        void onError(String error);
    }
    
    /**
     * Get anchor watch rank list
     * Call API to get current watch count ranking for all anchors
     */
    public void getAnchorWatchRank(String userId, GetAnchorWatchRankCallback callback) {
        // Results are posted through a new main-looper Handler each time instead of mainHandler;
        // httpClient must already be set by initContext.
        executorService.execute(() -> {
            try {
                // Build request parameters
                Map<String, String> params = new java.util.HashMap<>();
                // The id is passed through as the caller's string, with no check for empty or
                // non-numeric text.
                params.put("userId", userId);
                
                Log.d(TAG, "Fetching anchor watch rank for userId: " + userId);
                
                // Send GET request to get anchor watch rank
                String response = httpClient.sendGetRequest("https://media-api.example/api/zoocast/users/anchorWatchRank", params);
                
                if (response != null) {
                    Log.d(TAG, "Anchor watch rank response: " + response);
                    
                    // Parse response
                    NetworkAnchorWatchRankResponse networkResponse = gson.fromJson(response, NetworkAnchorWatchRankResponse.class);
                    
                    if (networkResponse.isSuccess()) {
                        // The parsed list goes to the callback as it is, so it may be null when
                        // the response has no data.
                        List<NetworkAnchorWatchRankResponse.AnchorWatchData> anchorWatchList = networkResponse.getData();
                        
                        // Return success result
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.onSuccess(anchorWatchList);
                        });
                    } else {
                        String errorMsg = networkResponse.getStatusMsg();
                        // Only a null message gets the fallback text; an empty one is passed
                        // through.
                        if (errorMsg == null) {
                            errorMsg = "获取观看排名失败";
                        }
                        Log.e(TAG, "Get anchor watch rank failed: " + errorMsg);
                        
                        final String finalErrorMsg = errorMsg;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.onError(finalErrorMsg);
                        });
                    }
                } else {
                    Log.e(TAG, "HTTP request failed for anchor watch rank");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        callback.onError("网络请求失败，请重试");
                    });
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error getting anchor watch rank: " + e.getMessage(), e);
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onError("获取观看排名失败: " + e.getMessage());
                });
            }
        });
    }
    
    /**
     * Get anchor watch rank callback interface
     */
    public interface GetAnchorWatchRankCallback {
        /**
         * Called on the main thread; the list may be null.
         */
        void onSuccess(List<NetworkAnchorWatchRankResponse.AnchorWatchData> anchorWatchList);
        void onError(String error);
    }
}
