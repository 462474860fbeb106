/*
 * Static helpers over the current JSF request for request, session, cookie and init-parameter
 * access, localized messages, date strings and component-tree walks. Most methods dereference
 * FacesContext.getCurrentInstance() at once, so they must run inside a JSF request; cleanSession()
 * checks for a null context, and the request-based getL10nMessage and the date formatters do not
 * use it. Both public getL10nMessage overloads pick a locale and delegate to one private method
 * that escapes quotes and returns "???key???" on any failure. The numeric init-parameter getters
 * fall back to fixed defaults when the value is missing or not an integer.
 */
package com.sun.tta.confmgr.faces;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Context {
	private static Log log = LogFactory.getLog(Context.class);
	
	/**
	 * アラートのサマリー/詳細をセッション属性に保存する際のキー
	 */
	public static final String ALERT_SUMMARY_KEY = "ALERT_SUMMARY_KEY";
	public static final String ALERT_DETAIL_KEY  = "ALERT_DETAIL_KEY";

    /**
     * ワイルドカード自動挿入の有効/無効を指定する初期化パラメータのキー(web.xml)
     */
    public static final String AUTO_WILDCARD_SEARCH = "enableAutoWildcardSearch";


	/**
	 * ServletContextの取得
	 * 
	 * @return ServletContext
	 */
	public static ServletContext getServletContext() {

		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		// The cast assumes the application runs in a servlet container.
		return (ServletContext)extContext.getContext();
	}
	
	/**
	 * 現在の要求のリクエストヘッダを取得する 
	 * 
	 * @param name ヘッダの名称 
	 * @return ヘッダの値 
	 */
	public static String getRequestHeader(String name) { 
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		// A header that is absent yields null from the map.
		return extContext.getRequestHeaderMap().get(name);
	}

	/**
	 * 現在の要求のリクエストパラメータを取得する 
	 * 
	 * @param name パラメータの名称 
	 * @return パラメータの値 
	 */
	public static String getRequestParameter(String name) {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		return extContext.getRequestParameterMap().get(name);
	}
	
    /**
     * 現在の要求の属性を取得する 
     * 
     * @param name 属性の名称 
     * @return 属性値 
     */
    public static Object getRequestAttribute(String name) {
    	
    	FacesContext facesContext = FacesContext.getCurrentInstance();
    	ExternalContext extContext = facesContext.getExternalContext();
    
    	// The cast assumes a servlet request; attributes live only for the current request.
    	return ((HttpServletRequest)extContext.getRequest()).getAttribute(name);
    }

    /**
     * リクエストに属性をセットする 
     * 
     * @param name  属性の名称 
     * @param value 属性値
     */
    public static void setRequestAttribute(String name, Object value) {
    	
    	FacesContext facesContext = FacesContext.getCurrentInstance();
    	ExternalContext extContext = facesContext.getExternalContext();
    
    	((HttpServletRequest)extContext.getRequest()).setAttribute(name, value);
    }
    
	/**
	 * 指定したクッキーを取得する
	 * 
	 * @param name クッキー名 
	 * @return 指定の名称のクッキーオブジェクト
	 */
	public static Cookie getCookie(String name) {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		// Returns null when no cookie has that name.
		return (Cookie)extContext.getRequestCookieMap().get(name);
	}

	/**
	 * クッキーをセットする
	 * 
	 * @param cookie クッキー 
	 */
	public static void setCookie(Cookie cookie) {
		
		// The cookie is added to the current response, so it reaches the browser only with that
		// response.
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		((HttpServletResponse)extContext.getResponse()).addCookie(cookie);
	}

	/**
	 * セッション属性の取得
	 * 
	 * @param name 属性の名称 
	 * @return 属性値
	 */
	public static Object getSessionAttribute(String name) {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		// Returns null when the attribute is not set.
		return extContext.getSessionMap().get(name);
	}

	/**
	 * セッション属性の設定
	 * 
	 * @param name  属性の名称 
	 * @param value 属性値
	 */
	public static void setSessionAttribute(String name, Object value) {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		extContext.getSessionMap().put(name, value);
	}

	/**
	 * セッション属性の設定削除
	 * 
	 * @param name  属性の名称 
	 */
	public static void removeSessionAttribute(String name) {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		// Removing a name that is not present has no effect.
		extContext.getSessionMap().remove(name);
	}

	/**
	 * SSLでの接続を行なっているかを調べる 
	 */
	public static boolean isSecureConnection() {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		
		// Reports whether the current request arrived over a secure channel, such as HTTPS.
		return ((HttpServletRequest)extContext.getRequest()).isSecure();
	}
	
	/**
	 * セッションからの削除を行う。
	 */
	public static void cleanSession() {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		// Outside a JSF request there is no context, and nothing is removed.
		if (facesContext != null) {
			ExternalContext extContext = facesContext.getExternalContext();
			// getSession(false) never creates a session; when none exists, null is passed on and
			// nothing happens.
			HttpSession session = (HttpSession)extContext.getSession(false);
			
			cleanSession(session);
		}
	}
	
	public static void cleanSession(HttpSession session) {
		
		if (session != null) {				
			// セッションに登録されている全てのオブジェクトを削除
			Enumeration e = session.getAttributeNames();
			if (e != null) {
				while (e.hasMoreElements()) {
					// Every attribute name the enumeration yields is removed.
					session.removeAttribute((String)e.nextElement());
				}
			}
		}
	}
	
	/**
	 * 自分が呼び出された時点でのPHASEをセッション属性より取得し
	 * 実際のレンダリング時である PhaseId#RENDER_RESPONSE- 
	 * と一致するかをチェックする。
	 * @return 一致の場合true
	 */
	public static boolean isRenderResponsePhase() {
	    // The phase is read from a session attribute keyed by PhaseId's class name, not from the
	    // FacesContext.
	    PhaseId phaseObj = (PhaseId)getSessionAttribute(PhaseId.class.getName());
		return phaseObj.equals(PhaseId.RENDER_RESPONSE);
	}

	/**
	 * メッセージの取得
	 * 
	 * @param baseName ベース名 
	 * @param key      キー
	 * @param params   パラメータ
	 * @return L10Nメッセージ
	 */
	public static String getL10nMessage(String baseName, String key, Object... params) {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		if (facesContext == null) log.error("facesContext is null");
		// The locale comes from the current view root.
		return getL10nMessage(facesContext.getViewRoot().getLocale(), baseName, key, params);
	}
	/**
	 * メッセージの取得 
	 * 
	 * @param request  リクエスト 
	 * @param baseName ベース名 
	 * @param key      キー
	 * @param params   パラメータ
	 * @return L10Nメッセージ
	 */
	public static String getL10nMessage(HttpServletRequest request, String baseName, String key, Object... params) {
		
		// The locale comes from the request, so this works without a FacesContext.
		return getL10nMessage(request.getLocale(), baseName, key, params);
	}

	private static String getL10nMessage(Locale locale, String baseName, String key, Object... params) {
		
		String   retString = null;
		
		// Any exception caught below, including a missing key or a malformed pattern, yields for
		// example "???foo???" for key "foo".
		try {			
			// The bundle is resolved by the usual ResourceBundle fallback from the given locale.
			ResourceBundle resourceBundle = ResourceBundle.getBundle(baseName, locale);
			// Every quote is doubled before MessageFormat, so it stays literal: "can't {0}" with
			// "x" gives "can't x", while unescaped it would give "cant {0}". Bundles therefore
			// cannot use quotes to escape braces.
			String message = resourceBundle.getString(key);
			// シングルクォートをエスケープしてから書式化する
			retString = MessageFormat.format(message.replace("'", "''"), params);
		}
		catch (Exception e) {
			// リソースが見つからない場合に呼び出し側で判別しやすい文字列を返す
			retString = "???" + key + "???";
		}
		
		return retString;
	}
	
	/**
	 * "yyyy/MM/dd HH:mm:ss" 形式の日時文字列を取得
	 * 
	 * @param timeMillis long時間 
	 * @return 日時文字列
	 */
	public static String getL10nDateTime(long timeMillis) {
		
		// A new formatter per call, using the JVM default time zone; the pattern is fixed and does
		// not depend on the locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(new Date(timeMillis));
	}

	/**
	 * "yyyy/MM/dd" 形式の日付文字列を取得
	 * 
	 * @param timeMillis long時間 
	 * @return 日付文字列
	 */
	public static String getL10nDate(long timeMillis) {
		
		// Same as above, date only.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(new Date(timeMillis));
	}

	/**
	 * 初期化パラメータを取得
	 * @param paramName パラメータ名
	 * @return 値
	 */
	public static String getInitParameter(String paramName) {
    	
    	// Returns null when the parameter is not configured.
    	ExternalContext extContext = FacesContext.getCurrentInstance().getExternalContext();
		return extContext.getInitParameter(paramName);
    }
    
    /**
	 * 遅延同期処理間隔(ミリ秒)を取得
	 * @return 遅延同期処理間隔(ミリ秒)
	 */
	public static int getArraySyncPeriod() {
    	
		// 遅延同期処理間隔(ミリ秒)を取得
		int arraySyncPeriod = 250;
    	// Integer.parseInt(null) throws NumberFormatException, so a missing or non-numeric value
    	// keeps 250 ms.
    	String sArraySyncPeriod = getInitParameter("com.sun.tta.confmgr.ArraySyncPeriod");
    	try {
    		arraySyncPeriod = Integer.parseInt(sArraySyncPeriod);
    	} catch (NumberFormatException e) {}

    	return arraySyncPeriod;
    }
    
    /**
	 * リポジトリから取得するアイテムの上限を取得
	 * @return リポジトリから取得するアイテムの上限(0指定時は事実上無制限)
	 */
    public static int getDisplayLimit() {
    	
    	// リポジトリから取得するアイテムの上限を取得
    	int displayLimit = 100;
    	// A missing or non-numeric value keeps the default of 100.
    	String sDisplayLimit = getInitParameter("com.sun.tta.confmgr.DisplayLimit");
    	try {
    		displayLimit = Integer.parseInt(sDisplayLimit);
    	} catch (NumberFormatException e) {}
    	// 0 is mapped to 2147483646 (one below Integer.MAX_VALUE); negative values pass through
    	// unchanged.
    	if (displayLimit == 0) displayLimit = 0x7ffffffe;

    	return displayLimit;
    }
    
    /**
	 * LDAP(リポジトリ)の長い処理(検索)の制限時間を取得
	 * @return LDAP処理の制限時間
	 */
    public static int getLdapSearchTimeLimit() {
    	
    	// LDAP(リポジトリ)の長い処理(検索)の制限時間を取得
    	int ldapTimeLimit = 0;
    	// A missing or non-numeric value keeps 0.
    	String sLdapTimeLimit = getInitParameter("com.sun.tta.confmgr.LdapSearchTimeLimit");
    	try {
    		ldapTimeLimit = Integer.parseInt(sLdapTimeLimit);
    	} catch (NumberFormatException e) {}
    	
    	return ldapTimeLimit;
    }
    
    /**
     * The LDAP filter getters below return the raw init parameter, or null when it is not
     * configured.
     */
    public static String getLdapContainerFilter() {
    	return getInitParameter("com.sun.tta.confmgr.LdapContainerFilter");
    }
    
    public static String getLdapUserFilter() {
    	return getInitParameter("com.sun.tta.confmgr.LdapUserFilter");
    }
    
    public static String getLdapGroupFilter() {
    	return getInitParameter("com.sun.tta.confmgr.LdapGroupFilter");
    }
    
    public static String getLdapContainerSearchFilter() {
    	return getInitParameter("com.sun.tta.confmgr.LdapContainerSearchFilter");
    }
    
    public static String getLdapUserSearchFilter() {
    	return getInitParameter("com.sun.tta.confmgr.LdapUserSearchFilter");
    }
    
    public static String getLdapGroupSearchFilter() {
    	return getInitParameter("com.sun.tta.confmgr.LdapGroupSearchFilter");
    }
    
    public static String getLdapMemberFilter() {
    	return getInitParameter("com.sun.tta.confmgr.LdapMemberFilter");
    }
    
    
    /**
     * 現在のリクエストにおいて、画面コンポーネントに登録された入力値(submittedValue)を消去する。
     * 
     * 現在のリクエストにコンポーネントに入力値(submittedValue)が登録されている場合、
     * validateメソッドでの入力値チェックが行われず、正常動作ができなくなる場合がある。 これを防ぐ為の対策。
     */
    public static void clearComponentValues() {
        
    	FacesContext facesctxt = FacesContext.getCurrentInstance();
        UIComponent view = facesctxt.getViewRoot();
        
        // ビュールート以下のコンポーネントを再帰的に処理する
        List children = view.getChildren();
        // The view root itself is not visited, only its descendants.
        processChild(children);
    }
    
    private static void processChild(List children) {
        
        for (int i = 0; i < children.size(); i++) {
            UIComponent comp = (UIComponent) children.get(i);
            // Only UIInput components are cleared; getChildren excludes facets, so inputs held
            // only in facets keep their submitted values.
            if (comp instanceof UIInput) {
                UIInput uicomp = (UIInput) comp;
                uicomp.setSubmittedValue(null);
            }
            processChild(comp.getChildren());
        }
    }
    
	/**
	 * 「バリデーションエラーが起きているか」を判定する。
	 * FacesContext内のメッセージのうち、サマリーが "com.sun.tta.confmgr" を含まず
	 * "Exception" で終わらないものがあればバリデーションエラーとみなす。
	 * @return バリデーションエラーの場合にtrue
	 */
	public static boolean isValidationError() {
		
		boolean bErrorExists = false;
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Iterator iMessages = facesContext.getMessages();
		
		String sSummary = null;
		// Stops at the first qualifying message: a summary "Value is required" counts, while one
		// containing "com.sun.tta.confmgr" or ending in "Exception" does not.
		while (!bErrorExists && iMessages.hasNext()) {
			FacesMessage msg = (FacesMessage)iMessages.next();
			sSummary = msg.getSummary();
			bErrorExists = (!(sSummary.contains("com.sun.tta.confmgr")) && !(sSummary.endsWith("Exception")));
		}
		
		return bErrorExists;
	}
    
	/**
	 * リクエストパラメータのうち、末尾のIDが"id"で始まるものを行番号ごとにまとめて返す。
	 * @return 行番号をキーとし、"id"を除いたIDと値の連想配列を値とするMap
	 */
	public static Map<String, Map> getActionIds() {

		// For "form:tbl:3:col:idName", the split gives five parts; the last becomes "Name", the
		// scan starts at index 2 and finds 3, giving the entry "3" → {"Name" → value}.
		Map<String, Map> mapControlIds = new HashMap<String, Map>();
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext extContext = facesContext.getExternalContext();
		Map requestParamMap = extContext.getRequestParameterMap();

		String[] values = null;
		for (Object key : requestParamMap.keySet()) {
			String value = (String)requestParamMap.get((String)key);
			
			values = ((String)key).split(":");
			// Parameter names with fewer than three colon-separated parts are ignored.
			if (values.length >= 3) {
				String sID = values[values.length - 1];	// [注意] コンポーネントIDの末尾が"id～"で全コンポーネントに設定されていること
				if (sID.startsWith("id")) {
					sID = sID.substring("id".length());
					
					// 行番号は、最後から数えて3番目以前で最初に見つかる数値のid
					Integer iSyouzoku = null;
					// values[length - 2] is never checked, and the scan moves toward the start
					// until the first integer part.
					for (int i = values.length - 3; iSyouzoku == null && i >= 0; i--) {
						try {
							iSyouzoku = Integer.valueOf(values[i]);
						} catch (NumberFormatException e) {
						}
					}
					// With no numeric segment the loop stops at index 0 and such a parameter
					// is skipped.
					if (iSyouzoku == null) continue;
					String sSelf = iSyouzoku.toString();
					
					// One inner map per row number, created on first use.
					Map idmap = mapControlIds.get(sSelf);
					if (idmap == null) {
						idmap = new HashMap<String, String>();
						mapControlIds.put(sSelf, idmap);
					}
					// A later parameter with the same row and id replaces the earlier value.
					idmap.put(sID, value);	// id / submittedValue
				}
			}
		}
		
		return mapControlIds;
	}

    /* - 以下、コンポーネント検索系ユーティリティメソッド群 */

	/**
	 * IDからUIComponentコンポーネントを検索してそのオブジェクト参照を取得する。
	 * 前提 : FacesContextが存在すること
	 * @param sComponentJsfId JSF画面ID文字列
	 * @return 該当の参照IDを持つUIComponentオブジェクト参照
	 */
	public static UIComponent searchComponent(String sComponentJsfId) {
		
		FacesContext facesContext = FacesContext.getCurrentInstance();
		UIComponent rootTree = facesContext.getViewRoot();
		
		return searchComponent(rootTree, sComponentJsfId);
	}
	/**
	 * IDからUIComponentコンポーネントを検索してそのオブジェクト参照を取得する
	 * (深さ優先探索アルゴリズム)
	 * @param rootTree 捜索対象のコンポーネントツリー(ex. FacesContext#getViewRoot() など)
	 * @param sComponentJsfId JSF画面ID文字列
	 * @return 該当する対象のUIComponent
	 */
	public static UIComponent searchComponent(UIComponent rootTree, String sComponentJsfId) {
		// Depth-first over facets and children; the root itself is never compared, and matching
		// uses the local id rather than the client id.
		UIComponent retComponent = null;

		// 直下の子から順に捜索(Facet に乗ってるものも子扱い) 
		for (Iterator iChildren = rootTree.getFacetsAndChildren(); iChildren.hasNext(); ) {
			UIComponent child = (UIComponent)iChildren.next();
			String sId = child.getId();
			if ((sId != null) && sId.equals(sComponentJsfId)) {
				retComponent = child;

				break;
			}

			retComponent = searchComponent(child, sComponentJsfId);
			// The first match wins, and siblings later in the list are not searched.
			if (retComponent != null) break;	// 下の階層より検索ヒットした場合はループ抜け出し
		}

		return retComponent;
	}
	
	/**
	 *  LDAP条件検索時にワイルドカード( % ) の 自動挿入が有効かチェック
	 */
	public static boolean isAutoWildcardSearchEnabled() {
		// Enabled by default; only the value "false", in any letter case, turns it off, and any
		// other value or no parameter keeps it on.
		boolean auto_search = true;
		String enableAutoWs = getInitParameter(Context.AUTO_WILDCARD_SEARCH);
        if(enableAutoWs != null) {
        	if (Boolean.FALSE.toString().equalsIgnoreCase(enableAutoWs)) {
            	auto_search = false;
            }
        }
        return auto_search;
    }

}
