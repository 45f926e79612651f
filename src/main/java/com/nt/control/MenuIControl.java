/*
 * Turns a tapped menu entry into the screen it stands for by matching the entry's app code. Most
 * codes open WebViewActivity with a page URL that carries the signed-in account name and token.
 * One code launches the PowerBI app or offers to download it. Several codes first ask a portal
 * service for login data and open the page built from its reply. onClickListener is the only
 * public method, with dialogBP and getUrl as its helpers; getUrl's callback runs later and reads
 * the shared userToken field at that time, so it uses whatever token the latest click stored.
 */
package com.nt.control;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nt.R;
import com.nt.activity.DownLoadActivity;
import com.nt.bean.MenuItemPower;
import com.nt.conmon.Constants;
import com.nt.http.OkHttpUtils;
import com.nt.http.callback.StringCallback;
import com.nt.utils.JsonUtils;
import com.nt.utils.L;
import com.nt.utils.PackageManagerUtils;
import com.nt.utils.SPUtils;
import com.nt.view.SelfDialog;
import com.nt.web.WebViewActivity;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one Context for its whole life; every Intent is built and started from it, and its
 * resources supply the dialog's strings and colour.
 */
public class MenuIControl {
    private Context mContext;
    /**
     * Holds the last URL that onClickListener built; each case that builds one overwrites it, and
     * the url parameter of getUrl hides this field inside that method.
     */
    private String url;
    /**
     * Set again from preferences at the start of every onClickListener call; the reply handler in
     * getUrl reads this field itself, not a copy, when the reply arrives.
     */
    private String userToken;
    public MenuIControl(Context mContext){
        this.mContext = mContext;
    }

    /**
     * Dispatches on the entry's app code, and codes with no case fall to default and do nothing.
     * Cases differ in the base they start from (mobile URL, plain URL or a Constants base), in how
     * the user parameters join it, and in the from extra, which is 1 for every mobile-URL page and
     * 2 for the rest. Each opened page also gets url, title and appCode extras.
     */
    public void onClickListener(MenuItemPower  menuItemPower){

        // The account name fills both empno and imServer in each URL built here that carries user
        // parameters, and getUrl also appends it to the portal path.
        final String uName = SPUtils.getSPString(mContext, "account_username");
        userToken = SPUtils.getSPString(mContext, "userToken");

        switch (menuItemPower.getAppCode()) {
            case "037":
                Intent intent037 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent037.putExtra("url", url);
                intent037.putExtra("from", 1);
                intent037.putExtra("title", menuItemPower.getName());
                intent037.putExtra("appCode", "037");
                mContext.startActivity(intent037);
                break;
            case "018":
                Intent intent018 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent018.putExtra("url", url);
                intent018.putExtra("from", 1);
                intent018.putExtra("title", menuItemPower.getName());
                intent018.putExtra("appCode", "018");
                mContext.startActivity(intent018);
                break;
            case "0101":
            case "0102":
                // both codes open the page under app code "0101"
                Intent intent0101 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent0101.putExtra("url", url);
                intent0101.putExtra("from", 1);
                intent0101.putExtra("title", menuItemPower.getName());
                intent0101.putExtra("appCode", "0101");
                mContext.startActivity(intent0101);
                break;
            case "026":
                Intent intent026 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent026.putExtra("url", url);
                intent026.putExtra("from", 1);
                intent026.putExtra("title", menuItemPower.getName());
                intent026.putExtra("appCode", "026");
                mContext.startActivity(intent026);
                break;
            case "077":
                Intent intent077 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent077.putExtra("url", url);
                intent077.putExtra("from", 1);
                intent077.putExtra("title", menuItemPower.getName());
                intent077.putExtra("appCode", "077");
                mContext.startActivity(intent077);
                break;
            case "027":
                Intent intent027 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "&empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent027.putExtra("url", url);
                intent027.putExtra("from", 1);
                intent027.putExtra("title", menuItemPower.getName());
                intent027.putExtra("appCode", "027");
                mContext.startActivity(intent027);
                break;
            case "0100":
                Intent intent0100 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "&empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent0100.putExtra("url", url);
                intent0100.putExtra("from", 1);
                intent0100.putExtra("title", menuItemPower.getName());
                intent0100.putExtra("appCode", "0100");
                mContext.startActivity(intent0100);
                break;
            case "035":
                Intent intent035 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent035.putExtra("url", url);
                intent035.putExtra("from", 1);
                intent035.putExtra("title", menuItemPower.getName());
                intent035.putExtra("appCode", "035");
                mContext.startActivity(intent035);
                break;
            case "036":
                Intent intent036 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent036.putExtra("url", url);
                intent036.putExtra("from", 1);
                intent036.putExtra("title", menuItemPower.getName());
                intent036.putExtra("appCode", "036");
                mContext.startActivity(intent036);
                break;
            case "028":
                Intent intent028 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "&empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent028.putExtra("url", url);
                intent028.putExtra("from", 1);
                intent028.putExtra("title", menuItemPower.getName());
                intent028.putExtra("appCode", "028");
                mContext.startActivity(intent028);
                break;
            case "142":
                Intent intent142 = new Intent(mContext, WebViewActivity.class);
                url = menuItemPower.getMobileUrl() + "?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                intent142.putExtra("url", url);
                intent142.putExtra("from", 1);
                intent142.putExtra("title", menuItemPower.getName());
                intent142.putExtra("appCode", "142");
                mContext.startActivity(intent142);
                break;
            case "01001":
                //邮箱
                url = Constants.BASE_EAML_URL + "/oa/pda/email/index.jsp?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                Intent intent01001 = new Intent(mContext, WebViewActivity.class);
                intent01001.putExtra("url", url);
                intent01001.putExtra("from", 2);
                intent01001.putExtra("title", menuItemPower.getName());
                intent01001.putExtra("appCode", "01001");
                mContext.startActivity(intent01001);
                break;
            case "01002":
                //费控系统
                getUrl(uName, Constants.BASE_IM_URL + "/im-business/portal/fk/", "01002");
                break;
            case "01003":
                //工资条系统
                getUrl(uName, Constants.BASE_IM_URL + "/im-business/portal/salary/", "01003");
                break;
            case "01004":
                //学习平台
                getUrl(uName, Constants.BASE_IM_URL + "/im-business/portal/study/", "01004");
                break;
            case "01005":
                // Same fixed-base pattern as the mail case, pointed at the store's app login path.
                url = Constants.BASE_STORE_URL + "/login/applogin?empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                Intent intent01005 = new Intent(mContext, WebViewActivity.class);
                intent01005.putExtra("url", url);
                intent01005.putExtra("from", 2);
                intent01005.putExtra("title", menuItemPower.getName());
                intent01005.putExtra("appCode", "01005");
                mContext.startActivity(intent01005);
                break;
            case "01006":
                //合同法务系统
                getUrl(uName, Constants.BASE_IM_URL + "/im-business/portal/encryptcontract/", "01006");
                break;
            case "01007":
                // ERP系统
                getUrl(uName, Constants.BASE_IM_URL + "/im-business/portal/encrypterp/", "01007");
                break;
            case "01008":
                Intent intent01008 = new Intent(mContext, WebViewActivity.class);
                // The entry's URL is passed through unchanged, with no account name or token
                // added.
                intent01008.putExtra("url", menuItemPower.getUrl());
                intent01008.putExtra("from", 2);
                intent01008.putExtra("title", menuItemPower.getName());
                intent01008.putExtra("appCode", "01008");
                mContext.startActivity(intent01008);
                break;
            case "768":
                // Launches PowerBI directly when its package is installed; otherwise it shows a
                // dialog asking whether to download it.
                if (PackageManagerUtils.checkApkExist(mContext, "com.microsoft.powerbim")) {
                    Intent intentBi = mContext.getPackageManager().getLaunchIntentForPackage("com.microsoft.powerbim");
                    mContext.startActivity(intentBi);
                } else {
                    dialogBP();
                }
                break;
            case "161":
                // Starts from getUrl() rather than getMobileUrl(), and puts the user parameters
                // after a "?&" prefix.
                url = menuItemPower.getUrl() + "?&empno=" + uName + "&imServer=" + uName + "&specialUserToken=" + userToken;
                Intent intent161 = new Intent(mContext, WebViewActivity.class);
                intent161.putExtra("url", url);
                intent161.putExtra("from", 2);
                intent161.putExtra("title", menuItemPower.getName());
                intent161.putExtra("appCode", "161");
                mContext.startActivity(intent161);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the download prompt. The yes button hands the PowerBI file to DownLoadActivity and
     * then closes the dialog, and the no button only closes it. selfDialog is final so both
     * anonymous listeners can capture it and call dismiss.
     */
    private void dialogBP() {
        final SelfDialog selfDialog = new SelfDialog(mContext);
        selfDialog.setTitle(mContext.getResources().getString(R.string.message_hint),
                mContext.getResources().getColor(R.color.color_blue));
        selfDialog.setMessage("是否安装PowerBI应用？");
        selfDialog.setYesOnclickListener(mContext.getResources().getString(R.string.submit),
                new SelfDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        Intent intent = new Intent(mContext, DownLoadActivity.class);
                        intent.putExtra("fileUrl", "https://downloads.example/app/powerBI.apk");
                        intent.putExtra("fileName", "powerBI.apk");
                        // The size is passed as text; String.valueOf(10905190.4) yields
                        // "1.09051904E7", because Double.toString writes values of 10^7 and above
                        // in exponent form.
                        intent.putExtra("fileSize", String.valueOf(10905190.4));
                        intent.putExtra("from", 1);
                        mContext.startActivity(intent);
                        selfDialog.dismiss();
                    }
                });
        selfDialog.setNoOnclickListener(mContext.getResources().getString(R.string.chanel),
                new SelfDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        selfDialog.dismiss();
                    }
                });
        selfDialog.show();
    }

    /**
     * Sends a GET to url + uName, for example the salary portal path followed by "u1". On a
     * non-empty reply it parses the reply as JSON, builds the target URL for the given type from
     * its data field, and opens it. The method returns before the reply arrives; the outer catch
     * only covers errors thrown while building and queuing the request.
     */
    private void getUrl(final String uName, String url, String type) {
        try {
            OkHttpUtils.get()
                    .url(url + uName)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            L.e("response received");
                            try {
                                // An empty or null reply opens nothing.
                                if (!TextUtils.isEmpty(response)) {
                                    JSONObject requestData = new JSONObject(response);

                                    // type is the app code from onClickListener; a value with no
                                    // case here parses the reply and opens nothing.
                                    switch (type) {
                                        case "01002":
                                            // For cost control, data is a single login name that
                                            // goes into the OAuth route of the cost-control site.
                                            String loginName = (String) requestData.get("data");
                                            String costUrl = Constants.COST_CONTROLER_URL + "/weixin/#/scnt_oAuth?loginname=" + loginName;
                                            Intent intent = new Intent(mContext, WebViewActivity.class);
                                            intent.putExtra("url", costUrl);
                                            intent.putExtra("from", 2);
                                            intent.putExtra("title", "费控");
                                            intent.putExtra("appCode", "01002");
                                            mContext.startActivity(intent);
                                            break;
                                        case "01003":
                                            // The remaining types expect data to be an object
                                            // holding ek and offset, read through
                                            // JsonUtils.isNull; if data is missing or not an
                                            // object, getJSONObject throws JSONException, which is
                                            // caught below, so no page opens.
                                            JSONObject dataSalary = requestData.getJSONObject("data");
                                            String offsetSalary = JsonUtils.isNull(dataSalary, "offset");
                                            String ekSalary = JsonUtils.isNull(dataSalary, "ek");

                                            // The salary link carries ek as fNumber plus offset,
                                            // and no account name or token.
                                            String salaryUrl = Constants.BASE_SALARY_URL + "/?fNumber=" + ekSalary + "&offset=" + offsetSalary;
                                            Intent intentSalary = new Intent(mContext, WebViewActivity.class);
                                            intentSalary.putExtra("url", salaryUrl);
                                            intentSalary.putExtra("from", 2);
                                            intentSalary.putExtra("title", "工资条");
                                            intentSalary.putExtra("appCode", "01003");
                                            mContext.startActivity(intentSalary);
                                            break;
                                        case "01004":
                                            JSONObject dataStudy = requestData.getJSONObject("data");
                                            String offsetStudy = JsonUtils.isNull(dataStudy, "offset");
                                            String ekStudy = JsonUtils.isNull(dataStudy, "ek");

                                            // The study link passes ek as code, with offset and
                                            // the user parameters; userToken here is the field's
                                            // value when the reply arrives, not when the request
                                            // was sent.
                                            String StudyUrl = Constants.BASE_STUDY_URL + "/lms/weixin/weixin_gotoAppSsoLogin.do?code=" + ekStudy + "&offset=" + offsetStudy + "&imServer=" + uName + "&empno=" + uName + "&specialUserToken=" + userToken;
                                            Intent intentStudy = new Intent(mContext, WebViewActivity.class);
                                            intentStudy.putExtra("url", StudyUrl);
                                            intentStudy.putExtra("from", 2);
                                            intentStudy.putExtra("title", "学习平台");
                                            intentStudy.putExtra("appCode", "01004");
                                            mContext.startActivity(intentStudy);
                                            break;
                                        case "01006":
                                            JSONObject data = requestData.getJSONObject("data");
                                            JsonUtils.isNull(data, "offset");
                                            String ek = JsonUtils.isNull(data, "ek");

                                            // The contract link carries ek alone, as usercode.
                                            String contractUrl = Constants.BASE_CONTRACT_URL + "/lapp_www?usercode=" + ek;
                                            Intent intentContract = new Intent(mContext, WebViewActivity.class);
                                            intentContract.putExtra("url", contractUrl);
                                            intentContract.putExtra("from", 2);
                                            intentContract.putExtra("title", "合同法务系统");
                                            intentContract.putExtra("appCode", "01006");
                                            mContext.startActivity(intentContract);
                                            break;
                                        case "01007":
                                            JSONObject dataErp = requestData.getJSONObject("data");
                                            JsonUtils.isNull(dataErp, "offset");
                                            String ekErp = JsonUtils.isNull(dataErp, "ek");

                                            // The ERP link also carries ek as usercode, plus a
                                            // fixed pageType of backlog.
                                            String erpUrl = Constants.BASE_ERP_URL + "/portal/UserAccountValidate.jsp?pageType=backlog&usercode=" + ekErp;
                                            Intent intentErp = new Intent(mContext, WebViewActivity.class);
                                            intentErp.putExtra("url", erpUrl);
                                            intentErp.putExtra("from", 2);
                                            intentErp.putExtra("title", "ERP系统");
                                            intentErp.putExtra("appCode", "01007");
                                            mContext.startActivity(intentErp);
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
