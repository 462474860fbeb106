/*
 * Backs a table of running WebTop sessions and the actions on it. getSessions creates its data
 * provider lazily and refetches only when mbIsModelLoaded is false or the selected object's path
 * and type have changed. reload, search, endSession and, for a session that has gone, showDetails
 * clear that flag, so the next getSessions call reloads. endSession records how many sessions it
 * asked to end, and the next load uses that count to decide whether to sleep and retry once when
 * the server reports it is busy. The search text and modifier are kept in ObjectHistory rather
 * than in fields. The constructor registers the bean so that resetOnExit can drop all cached
 * state.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.ResetOnExitListener;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.ObjectHistory;
import com.sun.tta.confmgr.model.object.WebtopSession;
import com.sun.tta.confmgr.model.object.WebtopSessionDataProvider;
import com.sun.tta.confmgr.model.object.WebtopSessionDataProvider.SearchModifier;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;
import com.lorranix.tta.webservices.TTAException;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WebTop 実行中セッションの一覧を保持し、情報を提供する。
 */
public class WebtopSessionsBean implements ResetOnExitListener {
	
	private static Log log = LogFactory.getLog(WebtopSessionsBean.class);
	
	/**
	 * Bound from the page; endSession and showDetails read the rendered selected row keys from it,
	 * so it must be set before they run.
	 */
	private TableRowGroup mTableRowGroup = null;
	/**
	 * Created by getSessions; endSession and showDetails read cells from it without a null check,
	 * so they depend on a prior load.
	 */
	private WebtopSessionDataProvider mSessionProvider = null;
	/**
	 * Row selection state, replaced with a fresh instance on every reload.
	 */
	private TableSelect mSelect = null;

	// モデルがロード済みか
	private boolean mbIsModelLoaded = false;
	
	// ロードしたモデルのID (mbIsModelLoaded == true の場合に存在する)
	private InterId mLoadedId = null;
	
	// 直前に終了したセッション数
	// (連続実行できないため、sleepする為の目安に使用)
	private int mnEndedSessions = 0;
	
	// 検索フィルタ結果の制限数
	// (ここには表示上限値と一覧取得数がセットされる(0件なら[0])
	private Integer[] mnLimitNumbers = new Integer[] {};

	// 検索選択肢
	private Option[] mSearchModifiers = null;

	/** リセット通知を受けるため ConfigManagerBean に登録する。 */
	public WebtopSessionsBean() {

		// Each constructed instance adds itself, so every instance receives resetOnExit.
		ConfigManagerBean.getBean().addResetOnExitListener(this);
	}
	
	@Override
	public void resetOnExit() {
		
		// 保持している状態をクリアする
		if (mSessionProvider != null) {
			// The provider's list is cleared before the reference is dropped, so a holder of the
			// old provider sees it empty.
			mSessionProvider.clearObjectList();
			mSessionProvider = null;
		}
		
		if (mSelect != null) {
			mSelect.clear();
			mSelect = null;
		}
		
		mbIsModelLoaded = false;
		
		mLoadedId = null;
		
		mnEndedSessions = 0;
		
		// 登録された上限/一覧取得数をクリア
		mnLimitNumbers = new Integer[] {};

		// 検索条件
		mSearchModifiers = null;
	}

	/**
	 * [ 更新 ] : 表示をリロードする
	 * @throws RemoteException 
	 */
	public String reload() throws RemoteException {
		
		mbIsModelLoaded = false;
		
		return "success";
	}

	/**
	 * [ 検索 ] : 表示をリロードする
	 */
	public String search() {
		
		mbIsModelLoaded = false;
		
		return "success";
	}
	
	/**
	 * [ 終了 ] : 選択したセッションを強制終了する。
	 * 処理に成功、あるいは失敗時に画面に警告メッセージを設定する場合あり
	 * @return "success"
	 * @throws RemoteException
	 */
	public String endSession() throws RemoteException {
		
		// The flag is cleared first, so the list is refetched even when the method returns early
		// because nothing was selected.
		mbIsModelLoaded = false;
		
		// The caller's own token; a selected id contained in it is refused rather than ended.
		String myId = TTAWebservice.getAuthenticationToken();

		// 選択したセッションを列挙
		RowKey[] selectedRowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
		Vector<String> selectedList = null;
		// A null key array means nothing to end; an empty array falls through and calls
		// endSessions with an empty array.
		if (selectedRowKeys == null) {
			return "success";
		} else {
			selectedList = new Vector<String>();
		}

		for (int ii = 0; ii < selectedRowKeys.length; ii++) {
			// idx is always 0, so the column read is always "id0".
			int idx = 0;
			// id0の列を確認する
			String id = (String)mSessionProvider.getValue("id" + idx, selectedRowKeys[ii]);
			if (id != null) {
			    if (id.length() > 0) {
			    	// This is a substring test on the token: a selected id found anywhere inside
			    	// it is skipped and a warning is queued instead.
			    	if (myId.contains(id)) {
			    		ConfigManagerBean.getBean().setLazyAlertBinding("warning",
			    								"webtopSessions_cannotEndOwnSession_label", null);
			    	}
			    	else {
			    		selectedList.add(id);
			    	}
			    }
			}
		}
		
		// 強制終了
		int nFailCount = WebtopSession.endSessions(selectedList.toArray(new String[] {}));
		
		// With 5 ids sent and 2 failing, the summary and detail receive 2 and 5 as their
		// parameters.
		if (nFailCount != 0) {
		
			String summary = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "webtopSessions_someDelsFailed_label",
														nFailCount, selectedList.size());
			String detail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "webtopSessions_someDelsFailed_detail",
														nFailCount, selectedList.size());
			ConfigManagerBean.getBean().setLazyAlertBinding("warning", summary, detail);
		}
		// 即時リロードすると止まってないセッションが表示される可能性があるため、
		// リロードの目安用に mnEndedSessions に値をセット (getSessions()の再試行処理でsleep())
		mnEndedSessions = selectedList.size();
		
		return "success";
	}

	/**
	 * セッションの詳細を表示するのに必要なContentBeanのチェックを行う
	 */
	public String showDetails() {

		// 選択されたセッションの詳細を表示する
		RowKey[] selectedRowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
		// Only the first selected row is shown, even when several are selected.
		if ((selectedRowKeys != null) && (selectedRowKeys.length > 0)) {
			int idx = 0;
			// id0の列を確認する
			String id = (String)mSessionProvider.getValue("id" + idx, selectedRowKeys[0]);
			
	        // セッションが存在するかどうかを分岐
	    	if (WebtopSession.doesSessionExist(id)) {
				((ContentBean)Context.getSessionAttribute("ContentBean")).setSession(id);
	    	}
			else {
				// セッションが存在しない場合、エラーを表示する
				mbIsModelLoaded = false;
	            // Reached when the session no longer exists; the flag was cleared just above, so
	            // the stale row disappears on the next load.
	            String summary = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
	            								"webtopSessions_noSession_label");
	            String detail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
	            								"webtopSessions_noSession_detail");
	            ConfigManagerBean.getBean().setLazyAlertBinding("error", summary, detail);
	        }
		}
		
		return "success";
	}
	
	/**
	 * A getter called from the page for its side effect: it triggers the load and, when the load
	 * reported a limit, queues the limit alert. The return value is always true.
	 */
	public boolean getLoadSessions() throws RemoteException {
		
		// 必要に応じてモデルをロードする
		getSessions();
		
		// A two-element array means the provider reported a display limit and a fetched count; the
		// empty array means none.
		if (mnLimitNumbers.length == 2) {
			
			if (ConfigManagerBean.getBean().canLoad(FacesContext.getCurrentInstance())) {
				String summary = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "webtopSessions_limitInfo_label",
																mnLimitNumbers[0], mnLimitNumbers[1]);
				String detail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "webtopSessions_limitInfo_detail",
																mnLimitNumbers[0], mnLimitNumbers[1]);
				ConfigManagerBean.getBean().setLazyAlertBinding("info", summary, detail);
			}
		}
		
		return true;
	}
	
	/**
	 * レスポンス出力前にフックし、
	 * ユーザの選択オブジェクトの変化を監視して、変化時のみオブジェクトリストを更新する。
	 * @return TableDataProvider : テーブルのデータプロバイダ
	 * @throws RemoteException
	 */
	public TableDataProvider getSessions() throws RemoteException {
		
		// The first call, or the first after resetOnExit, creates the provider and forces a load.
		if (mSessionProvider == null) {
			mSessionProvider = new WebtopSessionDataProvider();
			mbIsModelLoaded = false;
		}
		
		// ロード済みで選択オブジェクトも変わっていなければリロードしない
		if (mbIsModelLoaded && (mLoadedId != null) && mLoadedId.equalsPathAndType(ConfigManagerBean.getBean().getSelectedObjectId())) {
			// Returns the cached provider only when a load has completed and the selected object
			// still has the same path and type.
			return mSessionProvider;
		} else {
			if (log.isTraceEnabled()) {
				log.trace("WebtopSessionsBean model is reloaded NOW");
			}
		}
		
		// 登録された上限/一覧取得数が存在する場合はメッセージをクリア
		if (mnLimitNumbers.length == 2) {
			// The old limit alert is removed only if the current summary equals that alert rebuilt
			// from the stored numbers, so an unrelated alert is left in place.
			if (ConfigManagerBean.getBean().getAlertBinding() != null) {
				if (ConfigManagerBean.getBean().getAlertBinding().getSummary() != null) {
					if (ConfigManagerBean.getBean().getAlertBinding().getSummary().equals(
													Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "webtopSessions_limitInfo_label",
																		mnLimitNumbers[0], mnLimitNumbers[1]))) {
						ConfigManagerBean.getBean().setLazyAlertBinding(null, null, null);
						mnLimitNumbers = new Integer[] {};
					}
				}
			}
		}
		
		// Recorded before loading; the cache check compares against this id.
		mLoadedId = ConfigManagerBean.getBean().getSelectedObjectId();
		mSelect = new TableSelect("#{sessions.tableRow}");
		
		// The count is taken and reset here, so the sleep-and-retry applies only to the first load
		// after endSession.
		int nPreviousEndedSessions = mnEndedSessions;
		mnEndedSessions = 0;
		try {
			// セッション一覧を読み取り表示する
			mnLimitNumbers = mSessionProvider.loadSessions(mLoadedId, getSearchString(), SearchModifier.valueOf(getSearchModifier()));
			
		} catch (TTAException te) {
			// 指定セッション終了を連続で行った場合、同時に実行した場合、
			// ServerBusy例外が連続で発生する場合があるため
			// mnEndedSessions を使ってsleep()+リトライを実行
			if (te.getFaultCode().contains("Server.ServerBusy") == true) {
				// No sessions were ended just before, so a busy server is reported without
				// retrying.
				if (nPreviousEndedSessions == 0) {
					// 直前にセッション終了をしていないので、リトライせずにメッセージを表示する
					ConfigManagerBean.getBean().setLazyAlertBinding("info", "webtopSessions_serverBusy_label", "webtopSessions_serverBusy_detail");
				} else {
					// Integer division: 120 ended sessions give a 2 s wait, while fewer than 50
					// give 0 s and the retry runs at once.
					int nRetry = nPreviousEndedSessions / 50;	// 終了したセッション数に応じた待機秒数
					try {
						// sleep is static, so this pauses the current request thread; an interrupt
						// cuts the wait short and the retry still runs.
						Thread.currentThread().sleep(nRetry * 1000);
					} catch (InterruptedException e) {}
					// Exactly one retry; a second busy fault only queues the info alert.
					try {
						// セッション一覧を読み取り表示する
						mnLimitNumbers = mSessionProvider.loadSessions(mLoadedId, getSearchString(), SearchModifier.valueOf(getSearchModifier()));
					}
					catch (TTAException te2) {
						if (te2.getFaultCode().contains("Server.ServerBusy") == true) {
							// それでもダメだった場合
							ConfigManagerBean.getBean().setLazyAlertBinding("info", "webtopSessions_serverBusy_label", "webtopSessions_serverBusy_detail");
						} else {
							// Any fault other than server-busy is wrapped unchecked and propagates
							// out of the getter.
							throw new RuntimeException("rethrow", te2);
						}
					}
				}
			} else {
				// Non-busy faults from the first attempt propagate the same way.
				throw new RuntimeException("rethrow", te);
			}
		}
		
		// 再読み取り実行の際は選択クリア
		getSelect().clear();
		
		// The flag is set even after a busy alert, so nothing is refetched until an action clears
		// it or the selected object changes.
		mbIsModelLoaded = true;

		return mSessionProvider;
	}

	/**
	 * テーブル選択情報を設定／取得する。
	 * @return TableSelect : テーブルの選択情報
	 */
	public TableSelect getSelect() {
	
		// Lazily created when read before any load.
		if (mSelect == null) {
			mSelect = new TableSelect("#{sessions.tableRow}");
		}
		
		return mSelect;
	}
	
	public TableRowGroup getTableRowGroup() {
		return mTableRowGroup;
	}

	public void setTableRowGroup(TableRowGroup trg) {
		mTableRowGroup = trg;
	}

	/**
	 * Ignores its argument; the header is always computed by getTimeHeader.
	 */
	public void setTimeHeader(String s) {
		;
	}

	public String getTimeHeader() {
		// タイムゾーンを表示する
		SimpleDateFormat sdfTimeZone = new SimpleDateFormat("z");
		String sTimeHeader = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "webtopSessions_loginTime_colHeader",
																			sdfTimeZone.format(new Date(System.currentTimeMillis())));
		return sTimeHeader;
	}
	
	/* ビューきゃっしゅ化の設定とは別に、常に前回設定を維持 */
	public void setSearchString(String s) {

		// Kept in ObjectHistory under WEBTOP_STRING, so resetOnExit does not clear it.
		ObjectHistory.getHistory().setObjectState("WEBTOP_STRING", s);
	}

	public String getSearchString() {
	
		return ObjectHistory.getHistory().getObjectState("WEBTOP_STRING");
	}
	
	/* ビューきゃっしゅ化の設定とは別に、常に前回設定を維持 */
	public void setSearchModifier(String s) {

		ObjectHistory.getHistory().setObjectState("WEBTOP_MODIFIER", s);
	}

	public String getSearchModifier() {
	
		// An empty stored value is replaced by the value of the first available option, and that
		// default is stored back.
		if (ObjectHistory.getHistory().getObjectState("WEBTOP_MODIFIER").length() == 0) {
			ObjectHistory.getHistory().setObjectState("WEBTOP_MODIFIER", (String)getSearchModifiers()[0].getValue());
		}
		
		return ObjectHistory.getHistory().getObjectState("WEBTOP_MODIFIER");
	}

	/** 
	 * 現在ロード中のオブジェクトのコンテキストに応じた検索オプション（選択肢）を返す
	 *   - ロケールに応じた選択肢文字列を取得する 
	 *     @see com.sun.tta.confmgr.model.object.WebtopSessionDataProvider.SearchModifier
	 */
	public Option[] getSearchModifiers() {
		
		// Built once and cached until resetOnExit, so the options reflect the object that was
		// selected at the first call.
		if (mSearchModifiers == null) {
			Vector<Option> vecOptions = new Vector<Option>();
			
			// 閲覧中のオブジェクトがユーザアカウント以外の場合に対象カテゴリに含める選択肢
			if (!ConfigManagerBean.getBean().getSelectedObjectId().isUserIdentity())
				vecOptions.add(new Option(SearchModifier.IDENT.toString(),
										SearchModifier.IDENT.getL10n()));

			// 閲覧中のオブジェクトがユーザツリー外の場合に対象カテゴリに含める選択肢
			if (!ConfigManagerBean.getBean().getSelectedObjectId().isInUserTree())
				vecOptions.add(new Option(SearchModifier.PROFILE.toString(),
										SearchModifier.PROFILE.getL10n()));

			// 閲覧中のオブジェクトがSGDサーバの場合は必要ないもの
			if (!ConfigManagerBean.getBean().getSelectedObjectId().isSgdServer())
				vecOptions.add(new Option(SearchModifier.SERVER.toString(),
										SearchModifier.SERVER.getL10n()));

			// TIME is added unconditionally, so the array is never empty and getSearchModifier can
			// always read element 0.
			vecOptions.add(new Option(SearchModifier.TIME.toString(),
										SearchModifier.TIME.getL10n()));
			
			mSearchModifiers = vecOptions.toArray(new Option[] {});
		}
		
		return mSearchModifiers;
	}
	
	/**
	 * Ignored; the value always comes from AdminResources for "session".
	 */
	public void setReadOnly(boolean b) {
		return;
	}

	public boolean getReadOnly() {
		return (AdminResources.currentResources().isReadOnly("session"));
	}

	/**
	 * Ignored; the value always comes from AdminResources.allowEns.
	 */
	public void setEnsAvailable(boolean b) {
		return;
	}

	public boolean getEnsAvailable() {
		return (AdminResources.currentResources().allowEns());
	}
}
