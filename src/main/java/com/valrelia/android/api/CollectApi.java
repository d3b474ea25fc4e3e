/*
 * Collects device, app and user fields into one params map per instance and reports events to the
 * gameInfoc hosts as GET queries. The constructor fills the base fields once. Each report method
 * then queues a task on a static single-thread executor, so reports from every instance run one at
 * a time in submission order. The tasks write their own keys into the same map and send all of it,
 * so keys from earlier reports stay and go out again. When a request throws, cacheParams appends
 * the map to a size-capped serialized list in a cache file, while reportParams sends a
 * caller-supplied map as is.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.login.LoginManager;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.utils.DeviceInfo;
import com.valrelia.android.utils.FileUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializeUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class CollectApi {
	/**
	 * Static, so one worker serves every CollectApi. Each queued Thread object is only run as a
	 * Runnable on that worker and is never started on its own.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * Keys put by a report stay until overwritten, so a later report sends them too. For example,
	 * after reportBind, a reportRegister still carries bind_type and account.
	 */
	public Map<String, String> params;
    public Context context;
    /**
     * Supplies, through getGameInfocList(), the host list that every request in this package draws
     * from.
     */
    public static final HostConfig serverConfig = HostConfig.getInstance();
    //运营商
    public String operators = "5";
    //网络
    public String network = "5";
    //机型
    public String model = "";
    //系统
    public String platformVersion = "";
    /**
     * Set by initDeviceInfo and kept. The static getters below build their own DeviceInfo instead
     * of using this one.
     */
    private DeviceInfo deviceInfo;

    /**
     * Uses an empty clientId, so with no stored user or tourist login the uid is sent as an empty
     * string.
     */
    public CollectApi(Context context) {
    	this(context, "");
    }
    
    /**
     * clientId becomes the uid only when neither a user login nor a tourist login is stored.
     */
    public CollectApi(Context context, String clientId) {
    	// Takes server, merchant, app, log type, version, distributor and platform type from
    	// AppInfo's static fields as they are at construction time.
    	this(context, AppInfo.serverId, AppInfo.merchantId, AppInfo.appId, clientId, AppInfo.sdkLogType,AppInfo.versionName,AppInfo.distributor,AppInfo.platformType);
    }
    
    /**
     * serverId goes under server_id, merchantId under merchant_id and sdkLogType under sdk_log_type.
     */
    public CollectApi(Context context, String serverId, String merchantId, String appId, String clientId, String sdkLogType,String versionName,String channelId,String platformType) {
    	this.context = context;
    	this.params = new HashMap<>();
    	// Must run before the puts below, because it sets network, operators, model and
    	// platformVersion. If it ran later, net and operators would go out as their default 5, and
    	// model and pf_ver as empty.
    	initDeviceInfo();
		this.params.put("server_id", serverId);
		this.params.put("merchant_id", merchantId);
		this.params.put("app_id", appId);
		// A stored user login wins over a tourist login. The tourist uid is only read when no user
		// login is stored.
		boolean isLogin = LoginManager.checkIsLogined(context);
		boolean isTourist = LoginManager.checkIsTouristLogined(context);
		String uid = null;
		if (isLogin) {
			uid = String.valueOf(new LoginPreference(context).getUser().uid);
		}else if (isTourist) {
			uid = String.valueOf(new TouristLoginPreference(context).getTourist().uid);
		}
		// Falls back to clientId whenever the uid is still null or turned into an empty string,
		// not only when no login exists.
		if (TextUtils.isEmpty(uid)) {
			uid = clientId;
		}
		// The uid can still be null here if clientId was null, and it is then put into the map as
		// a null value.
		if(uid != null)
			LogUtils.d("collect api pay uid = " + uid);
		this.params.put("uid", uid);
		this.params.put("udid", AppInfo.udid);
		this.params.put("sdk_log_type",sdkLogType);
		this.params.put("ver",versionName);
		this.params.put("ver_code",AppInfo.versionCode);
		this.params.put("channel_id",channelId);
		this.params.put("platform_type",platformType);
		this.params.put("net",network);
		this.params.put("operators", operators);
		this.params.put("model", model);
		this.params.put("pf_ver", platformVersion);
		this.params.put("sdk_ver", AppInfo.sdkVersion);
		this.params.put("isRoot", AppInfo.net_type);
		this.params.put("support_abis", AppInfo.cpuAbi);
		// ad_ext is added only when AppInfo.extraInfo is non-empty, so the key is absent rather
		// than blank.
		putAdExt(params);
		// The ad JSON is only logged; it is not put into params.
		LogUtils.d("", getAdInfoJson());
		this.params.put("dp", AppInfo.screenSize);
	}
         
    /**
     * 广告参数
     */
    public static void putAdExt(Map<String, String> map) {
    	// Writes into whatever map is given, not only params. A null or empty extraInfo leaves the
    	// map untouched.
    	String ext = AppInfo.extraInfo;
    	if (TextUtils.isEmpty(ext)) {
			return;
		}
    	map.put("ad_ext", ext);
    }
    
    /**
     * 广告参数
     */
    public static String getAdInfoJson() {
    	// Joins the three AppInfo values as text inside quotes. A null value therefore becomes the
    	// text null in quotes, e.g. {"ad_f":"null",...}.
    	StringBuffer jb = new StringBuffer();
    	jb.append("{");
       	jb.append("\""+"ad_f"+"\"").append(":").append("\""+AppInfo.adF+"\"");
       	jb.append(",");
       	jb.append("\""+"ad_location_id"+"\"").append(":").append("\""+AppInfo.adLocationId+"\"");
       	jb.append(",");
       	jb.append("\""+"ad_channel_id"+"\"").append(":").append("\""+AppInfo.adChannelId+"\"");
       	jb.append("}");
       	return jb.toString();
    }
	
    // 1：GPRS 2：EDGE 3：3G 4：wifi 5：未知
    public static String getNetworkType(Context context) {
    	// 得到联网管理器对象 
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network is active, which is why it is
        // null-checked before use.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
        // Stays 5 in three cases: no network is active or connecting, the connection type is
        // neither mobile nor wifi, or the mobile subtype is not listed below. A connected wifi
        // network gives 4.
        String result = "5";
        if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
        	int type = activeNetInfo.getType();
        	switch (type) {
			case ConnectivityManager.TYPE_MOBILE:
				// Both case groups that set 3 give the same code, so splitting them into two
				// groups does not change the result.
				int subtype = activeNetInfo.getSubtype();
				switch (subtype) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					result = "1";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					result = "2";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS: //联通3g
				case TelephonyManager.NETWORK_TYPE_EVDO_0://电信3g
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					result = "3";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					result = "3";
					break;
				default:
					break;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				result = "4";
				break;
			default:
				break;
			}
        }
        return result;
    }
    
    /**
     * Adds each entry through Uri.Builder.appendQueryParameter, which percent-encodes key and
     * value. Entries appear in the map's iteration order, which for a HashMap is not insertion
     * order.
     */
    static void appendParams(Map<String, String> params, Uri.Builder builder) {
    	Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			String key = entry.getKey(); 
			String value = entry.getValue();
			builder.appendQueryParameter(key, value);
		}
	} 
    
    /**
	 * 上报激活接口 
	 * 
	 */
	public void reportActivate() {
		// Skips sending once the collectApi_activate marker file holds any text. The marker is
		// written only after the GET call returns.
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				ApiRequest<Void> request = new ApiRequest<Void>() {
					@Override
					public Void doRequest(String hostname) {
						String activateCache = FileUtils.readFile(context, "collectApi_activate");
						if(!TextUtils.isEmpty(activateCache)){
							return null;
						}
						Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
						// actionname=activate stays in params afterwards until another report
						// overwrites it.
						params.put("actionname", "activate");
						appendParams(params, httpBuilder);
						HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
			    	    get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			    	    HttpManager.executeForString(context, get);
			    	    // If executeForString throws, this line is skipped, so no marker is
			    	    // written and a later call sends again.
			    	    FileUtils.writeFile(context, "collectApi_activate", "activate");
						return null;
					}
				};
				
				try {
					// Any of the three exceptions caches params. They include actionname=activate
					// if doRequest had reached that put.
					request.request(0, serverConfig.getGameInfocList(), "gameInfoc_activate", 0);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				} catch (HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				} catch (IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
		
	}
	
	/**
	 * 配置结果上报
	 * 
	 */
	public void reportConfig(final int res, final int type, final int code, final String message) {
		// A type of 1 sends pay_config and any other value sends common_config, as chosen in
		// CommonConfigRequest.
		executor.execute(new Thread(new CommonConfigTask(this, res, code, message, type)));
	}
	
	/**
	 * 查询订单接口 
	 * 
	 */
	public void queryOrders(final int res, final int code, final int loginType, final String message, final long startTime, final long endTime, 
			                final int maxResults, final String nextPageToken) {
		// Only queues the report. The response is never read, so no orders come back to the
		// caller.
		executor.execute(new Thread(new QueryOrdersTask(this, startTime, endTime, maxResults, nextPageToken, loginType, res, code, message)));
	}
	
	/**
	 * 注册 
	 * 
	 */
	public void reportRegister(final int res, final String message, final int code) {
		// Writes res, code and actionname=reg into params and sends the whole map. For example,
		// res 1 and code 200 go out as res=1 and code=200 among the other keys.
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				ApiRequest<Void> request = new ApiRequest<Void>() {
					@Override
					public Void doRequest(String hostname) {
						Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
						params.put("res", res + "");
						params.put("code", code + "");
						params.put("actionname", "reg");
						LogUtils.d("params:"+params.toString());
						appendParams(params, httpBuilder);
						HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
				        get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
				        HttpManager.executeForString(context, get);
						return null;
					}
				};
				
				try {
					request.request(0, serverConfig.getGameInfocList(), "gameInfoc_reg", 0);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				} catch (HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				} catch (IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}
	
	/**
     * 绑定
	 * @param bindType
	 * @param account
	 * 
	 */
	public void reportBind(final int res, final String account, final int bindType,final int code) {
		// BindTask takes code before bindType and account, which differs from this method's
		// argument order.
		executor.execute(new Thread(new BindTask(this, res, code, bindType, account)));
	}

	/**
	 * 登录上报
	 * 
	 */
	public void reportLogin(final int res, final String message, final int loginType, final int code) {
		// Only res, code and loginType are passed on; message is not sent.
		executor.execute(new Thread(new LoginReportTask(this,res,code,loginType)));
	}
	
	/**
	 * 登录消息上报 
	 * 
	 */
	public void reportLoginMessage(final int res, final String message, final int loginType, final int code, final String loginMessage) {
		// The task's message field is filled from loginMessage, and that is what
		// LoginMessageRequest sends as message.
		executor.execute(new Thread(new LoginMessageTask(this, res,code,loginMessage,loginType)));
	}
	
	/**
	 * 充值上报 
	 * 
	 */
	public void reportPay(final int res, final String totalFee, final String reserved1, final String reserved2, final String gameMoney, final String outTradeNo, final String bsTradeNo, final String rechargeOrderNo, final String subject, final int code, final String message, final int originCode, final String originMessage, final String payType) {
		// Arguments are reordered for PayTask: outTradeNo, bsTradeNo, rechargeOrderNo and subject
		// come before gameMoney there.
		executor.execute(new Thread(
				new PayTask(this,res,totalFee,outTradeNo,bsTradeNo,rechargeOrderNo,subject,gameMoney,code,message,originCode,originMessage,payType)
		));	        
	}

	/**
	 * 公共方法 
	 * 
	 */
	public void reportParams(final Context context, final Map<String, String> data) {
		// Sends a caller-built map instead of params, so nothing from this instance's map is
		// added. On failure, that same map, not params, is cached.
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				ApiRequest<Void> request = new ApiRequest<Void>() {
					@Override
					public Void doRequest(String hostname) {
						// data must contain actionname, because equals is called on its value. The
						// activate action gets the same marker check as reportActivate.
						String actionName = data.get("actionname");
						if (actionName.equals("activate")) {
							String activateCache = FileUtils.readFile(context, "collectApi_activate");
							if(!TextUtils.isEmpty(activateCache)){
								return null;
							}
						}
						Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
				        appendParams(data, httpBuilder);
				        // No trailing '&' is appended here, unlike the other reports.
				        HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString());
				        get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
				        HttpManager.executeForString(context, get);
						// The marker is written only when executeForString returned without
						// throwing.
						if (actionName.equals("activate")) {
							FileUtils.writeFile(context, "collectApi_activate", "activate");
		                }
						return null;
					}
				};
				
				try {
					request.request(0, serverConfig.getGameInfocList(), "gameInfoc_load", 0);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, data);
				} catch (HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, data);
				} catch (IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, data);
				}
			}
		}));
	}
	
	/**
	 * 错误日志记录
	 *
	 */
	public void logError(final String error) {
		// Nothing is sent here. Only caches params with error_log set, queued on the executor like
		// the reports so that its writes to params never interleave with theirs.
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				params.put("error_log", error);
				params.put("actionname", "error_log");
				cacheParams(context, params);
			}
		}));
	}
	
	/**
	 * 创建角色
	 * 
	 * @param roleName
	 * @param roleId
	 */
	public void createRole(String roleName, String roleId) {
		// CreateRoleTask takes roleId before roleName, the reverse of this method's order.
		executor.execute(new Thread(new CreateRoleTask(this, roleId, roleName)));
	}

	
	public void reportGooglePayVerify(final String rechargeOrderNo, final String googleOrderNo, final String googlePurchaseTime, final int googlePurchaseState, final int code, final String message, final int originCode, final String originMessage, final String payType) {
		executor.execute(new Thread(new GoogleVerifyTask(this, rechargeOrderNo, googleOrderNo, googlePurchaseTime, googlePurchaseState, code, message, originCode, originMessage, payType)));	    	
	}
	
	public void reportGooglePay(final String rechargeOrderNo, final String googleOrderNo, final String bsTradeNo, final int code, final String message, final int originCode, final String originMessage, final String payType) {
		executor.execute(new Thread(new GooglePayTask(this, rechargeOrderNo, googleOrderNo, code, message, originCode, originMessage, payType)));
	}
	
	public void reportGooglePayUpload(final String rechargeOrderNo, final String googlePrice, final String googlePriceCurrency, final String code) {
		// code is a String here and is sent as given. A null code becomes the text null through +
		// "" in the request.
		executor.execute(new Thread(new GooglePayUploadTask(this, rechargeOrderNo, googlePrice, googlePriceCurrency, code)));	    	
	}
	
	public void reportCheck(final String res, final String localCheck, final String serverCheck, final String method, final String content) {
		// Each value goes through + "", so a null argument is sent as the text null; for example,
		// a null method gives method=null.
		executor.execute(new Thread(new Runnable() {
			@Override
			public void run() {
				ApiRequest<Void> request = new ApiRequest<Void>() {
					@Override
					public Void doRequest(String hostname) {
						Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
						params.put("res", res + "");
						params.put("local_check", localCheck + "");
						params.put("server_check", serverCheck + "");
						params.put("method", method + "");
						params.put("content", content + "");
						params.put("actionname", "check");
						LogUtils.d("params:"+params.toString());
						appendParams(params, httpBuilder);
						HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
				        get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
				        HttpManager.executeForString(context, get);
						return null;
					}
				};
				
				try {
					request.request(0, serverConfig.getGameInfocList(), "gameInfoc_check", 0);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				} catch (HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				} catch (IOException e) {
					LogUtils.printExceptionStackTrace(e);
					cacheParams(context, params);
				}
			}
		}));
	}
	
	/**
	 * 追踪自定义事件
	 * 
	 * @param eventType
	 * @param eventParams
	 */
	public void trackEvent(String eventType, Map<String, Object> eventParams) {
		// eventParams is sent as its toString() text. A HashMap, for example, gives {k=v}, not
		// JSON.
		executor.execute(new Thread(new TrackEventTask(this, eventType, eventParams)));
	}

	/**
	 * 将客户端请求提交失败的数据缓存到本地
	 * 
	 * @param context
	 * @param params
	 */
	public synchronized void cacheParams(Context context, Map<String, String> params) {
		
		// Appends one map to a LinkedList kept serialized in collectApi_params_cache, dropping the
		// oldest entries until FileUtils.canWriteCache accepts the text. The method is
		// synchronized on this instance, so two calls on it never interleave their read and write.
		String cacheString = FileUtils.readFile(context, "collectApi_params_cache");
		LinkedList<Map<String, String>> paramsCacheList = (LinkedList<Map<String, String>>) SerializeUtils.deserialize(cacheString);
		
		// A null deserialize result starts a fresh list.
		if (paramsCacheList == null) {
			paramsCacheList = new LinkedList<Map<String,String>>();
		}

		// A null map returns here, after the read, so nothing is written.
		if (params == null) {
			return;
		}
		
		try {
			// The live map is added and serialized right away, so the file keeps its contents as
			// of now and not any later changes to params.
			paramsCacheList.add(params);
			String data;
			// 缓存过大时丢弃最早的记录
			while(true) {
				// Example: the cache holds [A,B,C] and new D is too large. A is removed and
				// [B,C,D] is serialized again, repeating until the text fits.
				data = SerializeUtils.serialize(paramsCacheList);
				if(FileUtils.canWriteCache(context, data)) {
					break ;
				}
				// If even the empty list fails the check, removeFirst throws
				// NoSuchElementException. The catch below swallows it and the file is left
				// unchanged.
				paramsCacheList.removeFirst();
			}
			// Overwrites the whole file with the trimmed list.
			FileUtils.writeFile(context, "collectApi_params_cache", data);
		} catch (Throwable e) {
		}
	}

	/**
	 * 上报错误日志
	 * 
	 * @param errorLog
	 */
	public void reportErrorLog(String errorLog) { 
		// Unlike logError, this sends an error_log report. On failure it caches params without
		// logging the exception.
		executor.execute(new Thread(new ErrorLogTask(this, errorLog)));
	}
	
	/**
	 * Fills operators, model, platformVersion and network from DeviceInfo and the active network.
	 * Any lookup that throws keeps a fallback; for example, a missing model key leaves model
	 * empty.
	 */
	private void initDeviceInfo(){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
		deviceInfo = new DeviceInfo(context);
		JSONObject deviceLoad = deviceInfo.load();
		String operator = "";
		try {
			// Any exception here, including one from a null load() result, turns operator into
			// UNKNOWN.
			operator = deviceLoad.getString("ProvidersName ");
		} catch (Exception e) {
			operator = "UNKNOWN";
		}
		// Names other than the three listed leave operators at its default 5.
		if(!operator.equals("UNKNOWN")){
			if(operator.equals("CHINA_MOBILE")){//中国移动
				operators = "1";
			}else if(operator.equals("CHINA_UNICOM")){//中国联通
				operators = "2";
			}else if(operator.equals("CHINA_TELCOM")){//中国电信
				operators = "3";
			}
		}
		try {
			model = deviceLoad.getString("model");
		} catch (Exception e) {
			model = "";
		}
		try {
			platformVersion = deviceLoad.getString("release");
		} catch (Exception e) {
			platformVersion = "";
		}
		// Same mapping as getNetworkType. With no active network, network keeps its current value,
		// which is 5 on a new instance.
		if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
			int type = activeNetInfo.getType();
			switch (type) {
			case ConnectivityManager.TYPE_MOBILE://移动网络
				network = "5";
				int subtype = activeNetInfo.getSubtype();
				switch (subtype) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					network = "1";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					network = "2";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS: //联通3g
				case TelephonyManager.NETWORK_TYPE_EVDO_0://电信3G
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					network = "3";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					network = "3";
					break;
				default:
					break;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				network = "4";
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Same operator mapping as initDeviceInfo, but it reads a fresh DeviceInfo on each call and
	 * returns 5 for UNKNOWN or any unlisted name.
	 */
	public static String getOperator(Context context){
		//根据type的值进行判断  1：移动 2：联通 3：电信 5：未知
				String operator = "UNKNOWN";
				DeviceInfo deviceInfo = new DeviceInfo(context);
				JSONObject deviceLoad = deviceInfo.load();
				String result = "";
				try {
					operator = deviceLoad.getString("ProvidersName ");
				} catch (Exception e) {
					operator = "UNKNOWN";
				}
				if(!operator.equals("UNKNOWN")){
					if(operator.equals("CHINA_MOBILE")){//中国移动
						result = "1";
					}else if(operator.equals("CHINA_UNICOM")){//中国联通
						result = "2";
					}else if(operator.equals("CHINA_TELCOM")){//中国电信
						result = "3";
					}else{//未知
						result = "5";
					}
				}else{
					result = "5";
				}
				return result;
	}
	
	/**
	 * Returns an empty string, with the exception swallowed, whenever load() does not yield a
	 * model.
	 */
	public static String getModel(Context context){
		DeviceInfo deviceInfo = new DeviceInfo(context);
		JSONObject deviceLoad = deviceInfo.load();
		String model = "";
		try {
			model = deviceLoad.getString("model");
		} catch (Exception e) {}
		return model;
	}
	
	/**
	 * Same as getModel, but for the release key.
	 */
	public static String getRelease(Context context){
		DeviceInfo deviceInfo = new DeviceInfo(context);
		JSONObject deviceLoad = deviceInfo.load();
		String release = "";
		try {
			release = deviceLoad.getString("release");
		} catch (Exception e) {}
		return release;
	}
	
}
