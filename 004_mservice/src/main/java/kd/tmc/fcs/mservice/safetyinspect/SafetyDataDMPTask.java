/*
 * Reports the current day's safety-inspection anomalies to an external defect service over HTTP
 * with JSON bodies. execute reads the base URL and calls doPost. doPost trades app credentials for
 * an app token, then trades that token and a user for an access token. It then loads rows through
 * getTodayRecords and posts one insert request per row. Every HTTP call goes through
 * doPostByHttpClient, and the first exception anywhere in this chain is logged and ends the run,
 * so later rows are not sent.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.common.enums.RepeatCheckResultEnum;
import kd.tmc.fcs.common.model.SafetyUpBugInfo;

public class SafetyDataDMPTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(SafetyDataDMPTask.class);

    /**
     * Joins inspection entries to their header and to a routing table keyed on the source app id.
     * Rows come back only when the header was created on or after the bound date and the source
     * app id is not blank. Because the routing join is a left join, routeid and phone can be null.
     */
    private static final String sql = "select r.fsrcbillentityname srcbillentityname,r.fdestbillentityname destbillentityname,r.fpushtype pushtype,r.fcount count,h.fcustomer customer,h.fbizdate bizdate,d.frouteid routeid,d.fphone phone from t_fcs_safetyinspect_r r left join t_fcs_safetyinspect h on r.fid = h.fid left join t_fcs_safetydata_dmp d on r.fsrcappid = d.fappid where h.fcreatetime >= to_date(?) and r.fsrcappid != ' ' and r.fsrcappid != '' and r.fsrcappid is not null";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("SafetyDataDMPTask start");
        // The default can be overridden with the fcs.dmp.url system property; shortUrl is appended
        // after "/kapi" when the insert URL is built in doPost.
        String postUrl = System.getProperty("fcs.dmp.url", "https://dmp.example:8000");
        String shortUrl = "/app/dmp/DmpBugApi";
        doPost(postUrl, shortUrl);
        logger.info("SafetyDataDMPTask end");
    }

    private static void doPost(String postUrl, String shortUrl) {
        String accessToken = null;
        try {
            // get app token
            Map<String, String> bodyMap = new HashMap<>(8);
            bodyMap.put("appId", "<APP_ID>");
            bodyMap.put("appSecret", "<APP_SECRET>");
            bodyMap.put("accountId", "<ACCOUNT_ID>");
            bodyMap.put("tenantid", "devops");
            String bodyStr = JSONObject.toJSONString(bodyMap);
            String appTokenURL = postUrl + "/api/getAppToken.do";
            String resultObj = doPostByHttpClient(appTokenURL, bodyStr);
            Map res = SerializationUtils.fromJsonString(resultObj, Map.class);
            String appToken = null;
            // If the response has no data node, the state is not checked and appToken stays null,
            // so the login request below is sent with a null apptoken.
            Object data = res.get("data");
            // 判断是否有data字段，有的话就是获取到ToKen了 data无节点就是没获取到token
            if (null != data) {
                if ("success".equalsIgnoreCase(res.get("state").toString())) {
                    if (data instanceof Map) {
                        appToken = ((Map) data).get("app_token").toString();
                    }
                } else {
                    throw new Exception("url " + appTokenURL + " login fail " + resultObj);
                }
            }

            //get accessToKen
            Map<String, String> accessMap = new HashMap<>(8);
            accessMap.put("user", "13800000000");
            accessMap.put("usertype", "Mobile");
            accessMap.put("accountId", "<ACCOUNT_ID>");
            accessMap.put("tenantid", "devops");
            accessMap.put("apptoken", appToken);
            String accessString = JSONObject.toJSONString(accessMap);
            String accessTokenURL = postUrl + "/api/login.do";
            resultObj = doPostByHttpClient(accessTokenURL, accessString);
            res = SerializationUtils.fromJsonString(resultObj, Map.class);
            // Login must report state "success"; otherwise the raw response becomes the exception
            // message, which is logged at the catch below.
            if (!"success".equalsIgnoreCase(res.get("state").toString())) {
                throw new Exception(resultObj);
            }
            data = res.get("data");
            if (data instanceof Map) {
                accessToken = ((Map) data).get("access_token").toString();
            }

            List<SafetyUpBugInfo> infos = getTodayRecords();
            if (!infos.isEmpty()) {
                for (SafetyUpBugInfo info : infos) {
                    Map<String, String> queryParaMap = new HashMap<>();
                    // Each payload field comes from a localized template loaded by key, so the
                    // text sent depends on the request language.
                    queryParaMap.put("product", ResManager.loadKDString("支付安全巡检服务", "SafetyDataDMPTask_0", "tmc-fcs-mservice", new Object[0]) );
                    queryParaMap.put("route", info.getRoutId());
                    String dataenv = String.format(ResManager.loadKDString("客户环境：%s", "SafetyDataDMPTask_1", "tmc-fcs-mservice", new Object[0]), info.getCustomer());
                    queryParaMap.put("dataenv", dataenv);
                    String name = String.format(ResManager.loadKDString("支付安全巡检出现%s", "SafetyDataDMPTask_2", "tmc-fcs-mservice", new Object[0]), info.getPushType());
                    queryParaMap.put("name", name);
                    // The four placeholders are filled in order with business date, source entity
                    // name, destination entity name and anomaly count.
                    String bugdes = String.format(ResManager.loadKDString("检查日期：%1$s，源单：%2$s，目标单：%3$s，异常次数：%4$s", "SafetyDataDMPTask_3", "tmc-fcs-mservice", new Object[0]) ,info.getBizDate(),info.getSrcBillEntityName(), info.getDestBillEntityName(),info.getCount());
                    queryParaMap.put("bugdes", bugdes);
                    queryParaMap.put("pic", info.getPhone());
                    bodyStr = JSONObject.toJSONString(queryParaMap);

                    // body关键字 "action":"insert" 指插入一条新数据
                    String importData = "{\"data\":[\r\n" + bodyStr + "],\r\n\"action\":\"insert\"}";
                    // The %s is replaced by shortUrl on the next line, producing postUrl + "/kapi"
                    // + shortUrl + "?access_token=" + token; the logged URL leaves the token out.
                    String url = postUrl + "/kapi%s?access_token=" + accessToken;
                    url = String.format(url, shortUrl);
                    logger.info("url:" + postUrl + "/kapi" + shortUrl);
                    logger.info("importData:" + importData);

                    String msg = doPostByHttpClient(url, importData);
                    Map map = SerializationUtils.fromJsonString(msg, Map.class);
                    // The reply must carry success=true; otherwise the exception stops the loop
                    // and the remaining records are not posted.
                    Boolean isSuccess = (Boolean)map.get("success");
                    if (!isSuccess) {
                        throw new Exception(msg);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so execute still reaches its end log.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Reads rows created from today's date onward (date passed as a yyyy-MM-dd string for to_date)
     * and maps each row to a SafetyUpBugInfo.
     */
    private static List<SafetyUpBugInfo> getTodayRecords() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.getCurrentDate());
        List<SafetyUpBugInfo> infos = new ArrayList<>(10);
        DataSet dataSet = DB.queryDataSet("fcs_SafetyDataDMPTask", DBRouteConst.TMC, sql, new Object[]{today});
        for (Row data : dataSet) {
            SafetyUpBugInfo info = new SafetyUpBugInfo();
            info.setCustomer(data.getString("customer"));
            info.setBizDate( DateUtils.formatString(data.getDate("bizdate"),"yyyy-MM-dd"));
            info.setSrcBillEntityName(data.getString("srcbillentityname"));
            info.setDestBillEntityName(data.getString("destbillentityname"));
            String pushType = data.getString("pushtype");
            // Translates the stored codes written by SafetyInspectTask.setRepeatEntry ("double",
            // "over", "bizcheck") into display names; any other code leaves pushType unset.
            switch (pushType){
                case "double":
                    info.setPushType(RepeatCheckResultEnum.REPEAT.getName());
                    break;
                case "over":
                    info.setPushType(RepeatCheckResultEnum.EXCESS.getName());
                    break;
                case "bizcheck":
                    info.setPushType(RepeatCheckResultEnum.BIZCHECK.getName());
                    break;
            }
            info.setCount(data.getString("count"));
            info.setRoutId(data.getString("routeid"));
            info.setPhone(data.getString("phone"));
            infos.add(info);
        }
        dataSet.close();
        return infos;
    }

    /**
     * Every call sends JSON declared as UTF-8 and returns the response body as a string for the
     * caller to parse.
     */
    private static String doPostByHttpClient(String url, String data) throws IOException {
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json; charset=UTF-8");
        return HttpClientUtils.postjson(url, header, data);
    }
}
