/*
 * Sends every mobile request the hub app makes and turns each reply into a typed response object.
 * Each public method builds an optional JSON body, forms the URL from the BaseURL string resource
 * plus a fixed path, and passes both to a GET, POST or streaming helper inherited from
 * MisarenHttpClientManager, with a boolean flag and a status message. On success Gson maps the
 * JSON onto a response class and hands it to the caller's MisarenAPIClientCallback. File downloads
 * instead pass raw bytes to a MisarenStreamingAPIClientCallback. All methods read the same
 * inherited _activityContext, which Instance replaces on each call after the first.
 */
package com.misaren.hub.data;

import android.content.Context;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.misaren.hub.HubUtils;
import com.misaren.hub.R;
import com.misaren.hub.data.model.ClockStatusResponse;
import com.misaren.hub.data.model.CompanyPtoBucketResponse;
import com.misaren.hub.data.model.GetCompanyCommunicationsResponse;
import com.misaren.hub.data.model.GetCompanyDirectoryResponse;
import com.misaren.hub.data.model.GetEeFileCabinetResponse;
import com.misaren.hub.data.model.GetHistoryListResponse;
import com.misaren.hub.data.model.GetHubItemsRequiringReadReceiptResponse;
import com.misaren.hub.data.model.GetTimesheetListResponse;
import com.misaren.hub.data.model.HubLoginResponse;
import com.misaren.hub.data.model.HubValidationResponse;
import com.misaren.hub.data.model.OrgGroupsAndItemsResponse;
import com.misaren.hub.data.model.PtoBalanceListResponse;
import com.misaren.hub.data.model.PtoRequestSummaryResponse;
import com.misaren.hub.data.model.PtoUpcomingListResponse;
import com.misaren.hub.data.model.RegisterHubResponse;
import com.misaren.hub.data.model.ResponseBase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MisarenServiceAPIClient extends MisarenHttpClientManager {
    /**
     * Single shared client, created lazily by Instance and reused by every later call through it.
     */
    private static MisarenServiceAPIClient _instance;
    /**
     * Returns the shared client, building it with the given context on the first call. Later calls
     * keep the same object but swap in the new context through SetActivityContext, so resource
     * lookups and the request helpers use the latest caller's context. A client made with the
     * public constructor directly is a separate object that Instance never returns or refreshes.
     */
    public static MisarenServiceAPIClient Instance(Context activityContext) {
        if(_instance == null) {
            _instance = new MisarenServiceAPIClient(activityContext);
        }
        else
        {
            // always update context
            SetActivityContext(activityContext);
        }
        return _instance;
    }

    /**
     * Hands the context to the base request manager; Instance calls this only once, on first use.
     */
    public MisarenServiceAPIClient(Context activityContext) {
        super(activityContext);
    }

    /// method: POST
    /// params: installGuid, sbCode, deviceType, deviceVersion, deviceDesc
    // response: HubValidationResponse
    public void ValidateHubBureauCode(String installGuid, String validationCode, String deviceVersion, String deviceDescription, String deviceType, final MisarenAPIClientCallback callback ) {
        // Body keys differ from parameter names: validationCode goes out as sbCode and
        // deviceDescription as deviceDesc. deviceType is last in the signature but is put third,
        // so callers must match arguments by name, not by body order.
        JSONObject putObject = new JSONObject();
        try {
            putObject.put("installGuid", installGuid);
            putObject.put("sbCode", validationCode);
            putObject.put("deviceType", deviceType);
            putObject.put("deviceVersion", deviceVersion);
            putObject.put("deviceDesc", deviceDescription);

        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whatever fields were
            // put before the failure.
            e.printStackTrace();
        }
        // %s is replaced by the BaseURL string resource, read through the current context, and the
        // path is appended after it unchanged.
        String url = String.format("%s/mobile/validatehubcode", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, putObject, true, "Validating...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                        // A new Gson is built for each reply; it keeps no state between calls.
                        Gson gson = new Gson();
                        // This reply is wrapped: the result object and the key
                        // ValidateServiceBureauHubCodeAndRegisterHubResult go through
                        // HubUtils.GetJsonInnerResult, and Gson maps that output onto
                        // HubValidationResponse.
                        HubValidationResponse validationResponse = gson.fromJson(HubUtils.GetJsonInnerResult(result, "ValidateServiceBureauHubCodeAndRegisterHubResult"), HubValidationResponse.class);
                        callback.onSuccess(validationResponse);
                    }

                    @Override
                    public void onFailure(String result) {
                        // Failures are forwarded as the string from the base helper, without
                        // parsing or wrapping.
                        callback.onFailure(result);
                    }
                });
    }

    /// method: POST
    /// params: deviceID, companyID, email
    // response: RegisterHubResponse
    public void RegisterHub( String deviceId, String companyId, String emailAddress, final MisarenAPIClientCallback callback ) {
        // Device, company and email are sent under deviceID, companyID and email.
        JSONObject putObject = new JSONObject();
        try {
            putObject.put("deviceID", deviceId);
            putObject.put("companyID", companyId);
            putObject.put("email", emailAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("%s/mobile/registerhub", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, putObject, true, "Registering...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                        Gson gson = new Gson();
                        // Like validation, this reply is wrapped, here under the RegisterHubResult
                        // key.
                        RegisterHubResponse registrationResponse = gson.fromJson(HubUtils.GetJsonInnerResult(result, "RegisterHubResult"), RegisterHubResponse.class);
                        callback.onSuccess(registrationResponse);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: POST
    /// params: emailAddress, password, deviceID, appRegistrationID
    // response: HubLoginResponse
    public void Login(String emailAddress, String accessCode, String deviceId, String appRegistrationId, final MisarenAPIClientCallback callback) {
        // The access code is sent under the password key; appRegistrationID is sent as given.
        JSONObject putObject = new JSONObject();
        try {
            putObject.put("emailAddress", emailAddress);
            putObject.put("password", accessCode);
            putObject.put("deviceID", deviceId);
            putObject.put("appRegistrationID", appRegistrationId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("%s/mobile/login", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, putObject, true, "Logging In...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        // Unlike validation and registration, the login reply is mapped from the
                        // whole result object with no inner key.
                        HubLoginResponse loginResponse = gson.fromJson(result.toString(), HubLoginResponse.class);
                        callback.onSuccess(loginResponse);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure( result);
                    }
                });
    }

    /**
     * GET with no parameters; the reply is mapped only onto the common ResponseBase type, so the
     * caller gets no data beyond its fields.
     */
    public void IsDeviceAllowedForClocking(final MisarenAPIClientCallback callback) {

        String url = String.format("%s/mobile/clock/allowed", _activityContext.getResources().getString(R.string.BaseURL));
        // null is passed because this request carries no parameters.
        GetMisarenRequest(url, null, true, "Loading...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: GET
    public void GetOrgGroups( final MisarenAPIClientCallback callback ) {

        // Reply is mapped whole onto OrgGroupsAndItemsResponse; a field missing from the JSON
        // stays at its Java default after Gson runs.
        String url = String.format("%s/mobile/orggroups", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Loading Groups...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        OrgGroupsAndItemsResponse response = gson.fromJson(result.toString(), OrgGroupsAndItemsResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: GET
    public void GetClockInStatus( final MisarenAPIClientCallback callback ){

        // Parameterless GET whose reply maps whole onto ClockStatusResponse.
        String url = String.format("%s/mobile/clock/status", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true,  "Getting Status...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ClockStatusResponse response = gson.fromJson(result.toString(), ClockStatusResponse.class );
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: POST
    /// params: departmentId, orgItemIds
    public void ClockIn( String departmentId, ArrayList<String> orgItemIds, final MisarenAPIClientCallback callback )  {
        // orgItemIds is turned into a JSON array by HubUtils before being put. deviceInfoValue
        // carries the value HubUtils.GetAndroidUserAgent returns for the application context.
        JSONObject params = new JSONObject();
        try {
            params.put("departmentID", departmentId);
            params.put("orgItemIDs", HubUtils.CreateJSONArrayFromArrayList(orgItemIds));
            params.put("deviceInfoValue", HubUtils.GetAndroidUserAgent(_activityContext.getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = String.format("%s/mobile/clock/clockin", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, params, true, "Clocking In...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        // Clock actions are parsed only as ResponseBase.
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: POST
    public void ClockOut( final MisarenAPIClientCallback callback ) {
        // Clock-out sends only the device info; unlike ClockIn, it sends no department or org
        // items.
        JSONObject params = new JSONObject();
        try {
            params.put("deviceInfoValue", HubUtils.GetAndroidUserAgent(_activityContext.getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = String.format("%s/mobile/clock/clockout", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, params, true, "Clocking Out...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /**
     * Clock-out with a requested local time and a message, plus the same department, org items and
     * device info as ClockIn. The time string is sent exactly as passed, and autoClockIn goes out
     * as a JSON boolean. The reply is parsed only as ResponseBase.
     */
    public void ClockOutUsingMulligan( String departmentId, ArrayList<String> orgItemIds, String requestedClockOutTimeLocal, String messageToApprover, boolean autoClockIn, final MisarenAPIClientCallback callback )  {
        JSONObject params = new JSONObject();
        try {
            params.put("departmentID", departmentId);
            params.put("orgItemIDs", HubUtils.CreateJSONArrayFromArrayList(orgItemIds));
            params.put("deviceInfoValue", HubUtils.GetAndroidUserAgent(_activityContext.getApplicationContext()));
            params.put("requestedClockOutTimeLocal", requestedClockOutTimeLocal);
            params.put("messageToApprover", messageToApprover);
            params.put("autoClockIn", autoClockIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = String.format("%s/mobile/clock/clockout/mulligan", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, params, true, "Submitting Mulligan...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /**
     * Counterpart of ClockOutUsingMulligan for clock-in: requestedClockInTimeLocal replaces the
     * clock-out time and autoClockOut replaces autoClockIn. It posts to the clockin/mulligan path.
     */
    public void ClockInUsingMulligan( String departmentId, ArrayList<String> orgItemIds, String requestedClockInTimeLocal, String messageToApprover, boolean autoClockOut, final MisarenAPIClientCallback callback )  {
        JSONObject params = new JSONObject();
        try {
            params.put("departmentID", departmentId);
            params.put("orgItemIDs", HubUtils.CreateJSONArrayFromArrayList(orgItemIds));
            params.put("deviceInfoValue", HubUtils.GetAndroidUserAgent(_activityContext.getApplicationContext()));
            params.put("requestedClockInTimeLocal", requestedClockInTimeLocal);
            params.put("messageToApprover", messageToApprover);
            params.put("autoClockOut", autoClockOut);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = String.format("%s/mobile/clock/clockin/mulligan", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, params, true, "Submitting Mulligan...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    ////////////////////////////////////////
    // API CONTROLLER (PTO)
    ////////////////////////////////////////

    /// method: GET
    public void GetCompanyPTOBucketList(final MisarenAPIClientCallback callback) {

        // Parameterless GET; the reply maps whole onto CompanyPtoBucketResponse.
        String url = String.format("%s/mobile/pto/bucketlist", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Loading...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        CompanyPtoBucketResponse response = gson.fromJson(result.toString(), CompanyPtoBucketResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: GET
    public void GetPTOBalanceList( final MisarenAPIClientCallback callback ) {
        // Parameterless GET; the reply maps whole onto PtoBalanceListResponse.
        String url = String.format("%s/mobile/pto/balance", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Getting PTOs...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        PtoBalanceListResponse response = gson.fromJson(result.toString(), PtoBalanceListResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: POST
    /// params: coPtoBucketId, hoursPerDay, dates, message
    public void GenerateEePtoRequest( String coPtoBucketId, double hoursPerDay, ArrayList<String> dates, String message, final MisarenAPIClientCallback callback )  {
        // hoursPerDay goes out as a single JSON number next to the dates array. For example, dates
        // [a, b] with 8.0 send one hoursPerDay of 8.0 and a two-entry array, not one hours value
        // per date.
        JSONObject params = new JSONObject();
        try {
            // The key is coPtoBucketID with a capital ID, unlike the parameter spelling.
            params.put("coPtoBucketID", coPtoBucketId);
            params.put("hoursPerDay", hoursPerDay);
            params.put("dates", HubUtils.CreateJSONArrayFromArrayList(dates));
            params.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = String.format("%s/mobile/pto", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, params, true, "Submitting PTO...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: GET
    public void GetOutstandingPTORequests( final MisarenAPIClientCallback callback ){

        // Parameterless GET; the reply maps whole onto PtoRequestSummaryResponse.
        String url = String.format("%s/mobile/pto/requests", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Loading...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        PtoRequestSummaryResponse response = gson.fromJson(result.toString(), PtoRequestSummaryResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: GET
    public void GetPTOUpcomingList( final MisarenAPIClientCallback callback ){
        // Parameterless GET; the reply maps whole onto PtoUpcomingListResponse.
        String url = String.format("%s/mobile/pto/upcoming", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Loading...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        PtoUpcomingListResponse response = gson.fromJson(result.toString(), PtoUpcomingListResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    ////////////////////////////////////////
    // API CONTROLLER (TIMESHEETS)
    ////////////////////////////////////////

    /// method: GET
    public void GetEmployeeTimesheetList( boolean isUpdate, final MisarenAPIClientCallback callback )  {
        String url = String.format("%s/mobile/timesheets", _activityContext.getResources().getString(R.string.BaseURL));
        // isUpdate inverts the flag that every other JSON call here sets to true. isUpdate true
        // passes false, and isUpdate false passes true like the rest.
        GetMisarenRequest(url, null, !isUpdate, "Getting Timesheets...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        GetTimesheetListResponse response = gson.fromJson(result.toString(), GetTimesheetListResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: POST
    /// params: timesheetId
    public void SubmitTimesheet( String timesheetId, final MisarenAPIClientCallback callback ) {
        // The key is timesheetId with a lowercase d, unlike the ID suffix on most other keys in
        // this class; device info is attached as in the clock posts.
        JSONObject params = new JSONObject();
        try {
            params.put("timesheetId", timesheetId);
            params.put("deviceInfoValue", HubUtils.GetAndroidUserAgent(_activityContext.getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("%s/mobile/timesheets/submit", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, params, true, "Submitting Timesheet...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    ////////////////////////////////////////
    // API CONTROLLER (COMPANY DIRECTORY)
    ////////////////////////////////////////

    /// method: GET
    public void GetCompanyDirectory( final MisarenAPIClientCallback callback ) {

        // Parameterless GET; the reply maps whole onto GetCompanyDirectoryResponse.
        String url = String.format("%s/mobile/codirectory", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Getting Directory...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        GetCompanyDirectoryResponse response = gson.fromJson(result.toString(), GetCompanyDirectoryResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }


    ////////////////////////////////////////
    // API CONTROLLER (DELIVERY HISTORY)
    ////////////////////////////////////////

    /// method: GET
    /// params: tagId
    public void GetHistoryListByTag( int tagId, final MisarenAPIClientCallback callback ) {
        // Unlike the other JSON GETs, this one passes a parameter object to the base helper, with
        // tagID put as an int. The reply maps onto GetHistoryListResponse.
        JSONObject params = new JSONObject();
        try {
            params.put("tagID", tagId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("%s/mobile/deliveries", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, params, true, "Loading History...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        GetHistoryListResponse response = gson.fromJson(result.toString(), GetHistoryListResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: GET
    /// params: deliveryItemId
    public void GetHistoryFile( String deliveryItemId, ProgressBar pbProgressBar, final MisarenStreamingAPIClientCallback callback ) {
        // Downloads content instead of JSON. GetStreamingMisarenRequest takes the progress bar in
        // place of the flag and message, and the bytes reach the streaming callback unchanged.
        JSONObject params = new JSONObject();
        try {
            params.put("deliveryItemID", deliveryItemId );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("%s/mobile/deliveries/contents", _activityContext.getResources().getString(R.string.BaseURL));
        GetStreamingMisarenRequest(url, params, pbProgressBar,
                new RestStreamingTaskCallback() {
                    @Override
                    public void onSuccess(byte[] result) { callback.onSuccess(result); }

                    @Override
                    public void onFailure(String result) { callback.onFailure(result); }
                });
    }

    ////////////////////////////////////////
    // API CONTROLLER (COMPANY COMMUNICATIONS)
    ////////////////////////////////////////

    /// method: GET
    public void GetCompanyCommunications( final MisarenAPIClientCallback callback ) {
        String url = String.format("%s/mobile/cocommunications", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Getting News...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        GetCompanyCommunicationsResponse response = gson.fromJson(result.toString(), GetCompanyCommunicationsResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    /// method: GET
    /// params: bucketItemId
    public void GetBucketItemFile( String bucketItemId, ProgressBar pbProgressBar, final MisarenStreamingAPIClientCallback callback ) {
        // Same streaming shape as GetHistoryFile, but it sends bucketItemID and uses the
        // bucketitems contents path.
        JSONObject params = new JSONObject();
        try {
            params.put("bucketItemID", bucketItemId );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("%s/mobile/bucketitems/contents", _activityContext.getResources().getString(R.string.BaseURL));
        GetStreamingMisarenRequest(url, params, pbProgressBar,
                new RestStreamingTaskCallback() {
                    @Override
                    public void onSuccess(byte[] result) { callback.onSuccess(result); }

                    @Override
                    public void onFailure(String result) { callback.onFailure(result); }
                });
    }

    ////////////////////////////////////////
    // API CONTROLLER (EE FILE CABINET)
    ////////////////////////////////////////

    /// method: GET
    public void GetEeFileCabinet( final MisarenAPIClientCallback callback ) {
        // Parameterless GET; the reply maps whole onto GetEeFileCabinetResponse.
        String url = String.format("%s/mobile/eefilecabinet", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true, "Getting Files...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        GetEeFileCabinetResponse response = gson.fromJson(result.toString(), GetEeFileCabinetResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }

    ////////////////////////////////////////
    // API CONTROLLER (HUB ITEM READ RECEIPTS)
    ////////////////////////////////////////

    /// method: GET
    public void GetHubItemsRequiringReadReceipt( final MisarenAPIClientCallback callback )  {
        // Parameterless GET; the reply maps whole onto GetHubItemsRequiringReadReceiptResponse.
        String url = String.format("%s/mobile/readreceipts", _activityContext.getResources().getString(R.string.BaseURL));
        GetMisarenRequest(url, null, true,  "Loading...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        GetHubItemsRequiringReadReceiptResponse response = gson.fromJson(result.toString(), GetHubItemsRequiringReadReceiptResponse.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure(result);
                    }
                });
    }


    /// method: POST
    /// params: hubItemId, isEeHubItem
    public void AddHubItemReadReceipt( String hubItemId, boolean isEeHubItem, final MisarenAPIClientCallback callback ) {
        // isEeHubItem is sent as a JSON boolean next to hubItemId, and device info is attached as
        // in the clock and timesheet posts. The key is hubItemId with a lowercase d.
        JSONObject params  = new JSONObject();
        try {
            params.put("hubItemId", hubItemId );
            params.put("isEeHubItem", isEeHubItem );
            params.put("deviceInfoValue", HubUtils.GetAndroidUserAgent(_activityContext.getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("%s/mobile/readreceipts/add", _activityContext.getResources().getString(R.string.BaseURL));
        PostMisarenRequest(url, params, true, "Submitting Receipt...",
                new RestTaskCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Gson gson = new Gson();
                        ResponseBase response = gson.fromJson(result.toString(), ResponseBase.class);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(String result) {
                        callback.onFailure( result);
                    }
                });
    }
}
