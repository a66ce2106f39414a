/*
 * Shows the account's name, password, membership level and remaining time, and lists the devices
 * bound to the account with this phone first and placeholder rows up to the device limit.
 * initDeviceList requests the profile, stores vip grade, expiry state and device count in the
 * default MMKV store, rebuilds the DeviceItem list, then calls initUserData, which reads those
 * values back to draw the header. The list reloads on every onResume and on swipe-to-refresh.
 * remove unbinds a device by id, then returns to HomeShellActivity when the server demands logout
 * or otherwise reloads the list.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.activity.accountmanager.AccountSettingActivity;
import io.ixvabex.shield.adapter.DeviceAdapter;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.bean.DeviceItem;
import io.ixvabex.shield.dto.RemainingTime;
import io.ixvabex.shield.ui.UserProfileView;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManagerActivity extends BaseActivity {

	private UserProfileView imLevelIcon;
	private ImageView imPwShowHideIcon;

	private TextView tvUserName;
	private TextView tvPasswordShow;

	private TextView tvUserLevel;
	private TextView tvUserLeftTime;
	private RecyclerView recyclerViewDeviceList;
	private SwipeRefreshLayout refreshDeviceList;
	private List<DeviceItem> deviceList;
	private DeviceAdapter adapter;
	/**
	 * initDeviceList writes vip_grade, expire_state and device_number here, and initUserData reads
	 * the first two back, so the header reflects the last successful refresh.
	 */
	private MMKV mmkv = MMKV.defaultMMKV();
	private Boolean isShow = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_device_manager);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.device_manager_frag_root), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			// 只处理 left / right / bottom
			v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
			return insets;
		});
		setLightStatus();

		//toolbar设置操作
		Toolbar toolbar = findViewById(R.id.device_list_toolbar);
		toolbar.setNavigationOnClickListener(v -> finish());
		// Posted so it runs after the toolbar has laid out its children; child index 1 is taken as
		// the navigation button, and the null check covers a toolbar with fewer children.
		toolbar.post(() -> {
			View navButton = toolbar.getChildAt(1);
			if(navButton != null){
				TooltipCompat.setTooltipText(navButton, "转到上一层级");
			}
		});
		imLevelIcon = findViewById(R.id.im_level_icon);
		tvUserName = findViewById(R.id.tv_user_name);
		tvPasswordShow = findViewById(R.id.tv_password_show);
		imPwShowHideIcon = findViewById(R.id.im_pw_show_hide_icon);
		tvUserLevel = findViewById(R.id.tv_user_level);
		tvUserLeftTime = findViewById(R.id.tv_user_left_time);
		refreshDeviceList = findViewById(R.id.refresh_device_list);
		recyclerViewDeviceList = findViewById(R.id.recycler_view_device_list);
		recyclerViewDeviceList.setLayoutManager(new LinearLayoutManager(this));
		//密码显示/隐藏
		imPwShowHideIcon.setOnClickListener(v -> {
			// The new state is applied before the flag flips, so the first tap shows the password
			// and the next tap hides it.
			hideOrShow(!isShow);
			isShow = !isShow;
		});
		// 账户设置
		ImageView imgAccountSetting = findViewById(R.id.img_account_setting);
		imgAccountSetting.setOnClickListener(v -> startActivity(new Intent(this, AccountSettingActivity.class)));
		//用户等级 整行可点击 → 付费界面
		LinearLayout lyUserLevel = findViewById(R.id.ly_user_level);
		lyUserLevel.setOnClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));
		//会员时长 整行可点击 → 付费界面
		LinearLayout lyUserLeftTime = findViewById(R.id.ly_user_left_time);
		lyUserLeftTime.setOnClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));

		//SwipeRefreshLayout刷新布局
		refreshDeviceList.setOnRefreshListener(this::initDeviceList);
		//初始化用户数据
		initUserData();
	}

	/**
	 * 每次回到前台都刷新设备列表（反映最新的 exp / limit / devices）
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onCreate, so this is also the first load of the list; onCreate only
		// draws the header from cached MMKV values.
		initDeviceList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.INSTANCE.cleanToast(this);
	}

	//初始化设备列表
	private void initDeviceList() {
		refreshDeviceList.setRefreshing(true);
		deviceList = new ArrayList<>();

		Requests.INSTANCE.refreshProfile(this, response -> {
			try {
				deviceList = new ArrayList<>();
				JSONObject json = new JSONObject(response);
				// Any code other than 1000 falls back to a list holding only the local device row.
				if (json.getInt("code") != 1000) {
					addLocalDeviceRow();
					refreshDeviceList.setRefreshing(false);
					adapter = new DeviceAdapter(deviceList, this);
					recyclerViewDeviceList.setAdapter(adapter);
					return;
				}
				// Prefers data_plain and falls back to d; if neither holds an object, the
				// local-only list is shown.
				JSONObject data = json.has("data_plain") ? json.getJSONObject("data_plain") : json.optJSONObject("d");
				if (data == null) {
					addLocalDeviceRow();
					refreshDeviceList.setRefreshing(false);
					adapter = new DeviceAdapter(deviceList, this);
					recyclerViewDeviceList.setAdapter(adapter);
					return;
				}

				// ---- 写入 MMKV（兼容新旧字段名）----
				int vip = data.optInt("package_type", data.optInt("vip"));
				// Each field reads the newer name first and the older one as fallback; vip becomes
				// 0 when neither package_type nor vip is present.
				String expStr = Utils.INSTANCE.jsonExpire(data, "expired_time", "exp");
				long expTs = data.optLong("exp_ts", 0L);
				int excess = data.optInt("excess_time", Utils.INSTANCE.remainingSeconds(expStr));
				JSONArray devices = data.optJSONArray("devices");
				if (devices == null) devices = new JSONArray();
				int count = devices.length();
				int limit = data.optInt("device_limit", 4);

				mmkv.encode("vip_grade", vip);
				Utils.INSTANCE.persistExpire(expStr, expTs);
				// Membership counts as active if the server reports seconds left or the locally
				// stored expiry is still valid.
				boolean isSub = excess > 0 || Utils.INSTANCE.isMembershipActive();
				mmkv.encode("expire_state", isSub);
				mmkv.encode("device_number", count);

				// ---- 填充设备列表 ----
				String localDid = Utils.INSTANCE.getDeviceID();
				boolean foundLocal = false;
				for (int i = 0; i < devices.length(); i++) {
					JSONObject device = devices.getJSONObject(i);
					String did = device.optString("device_id", device.optString("did", ""));
					String deviceName = device.optString("device_name", device.optString("nm", ""));
					if (did.isEmpty()) continue;
					boolean isLocal = did.equals(localDid);
					if (isLocal) foundLocal = true;
					// An unnamed device shows the local label or its raw id; a named local device
					// gets the local label prefixed with a dot separator.
					if (deviceName == null || deviceName.isEmpty()) {
						if (isLocal) deviceName = getString(R.string.dm_tv_local_device);
						else deviceName = did;
					} else if (isLocal) {
						deviceName = getString(R.string.dm_tv_local_device) + " · " + deviceName;
					}
					// The shown user id is duid or device_uid when positive; otherwise the local
					// row uses the stored user id and other rows show nothing.
					long duid = device.optLong("duid", device.optLong("device_uid", 0L));
					String userIdForShow = "";
					if (duid > 0) {
						userIdForShow = String.valueOf(duid);
					} else if (isLocal) {
						userIdForShow = Utils.INSTANCE.getShowUserId();
					}
					// The local row is inserted at index 0 and the others are appended, so this
					// phone is first wherever it sits in the response; the last argument is false
					// only for the local row.
					deviceList.add(isLocal ? 0 : deviceList.size(), new DeviceItem(R.drawable.ic_phone_device,
							getString(R.string.account_device_name, deviceName), userIdForShow, did, !isLocal));
				}

				if (!foundLocal) {
					addLocalDeviceRow();
				}

				// 用 device_limit 补齐空位 (limit - 已用)
				int used = Math.max(count, foundLocal ? count : count + 1);
				// used is count when this phone was listed, otherwise count plus one for the added
				// local row; count is the raw array length. Example: limit 4 with two listed
				// devices, neither local, gives used 3 and one placeholder. More devices than the
				// limit gives zero placeholders.
				int remainingSlots = Math.max(0, limit - used);
				for (int i = 0; i < remainingSlots; i++) {
					deviceList.add(new DeviceItem(R.drawable.device_add_icon,
							getString(R.string.account_device_name,
									getString(R.string.dm_tv_no_device_add)),
							"", false));
				}

				refreshDeviceList.setRefreshing(false);
				// Called after the MMKV writes above, so the header shows the values just stored.
				initUserData();
				adapter = new DeviceAdapter(deviceList, this);
				recyclerViewDeviceList.setAdapter(adapter);
			} catch (Exception e) {
				// Rows added before the exception stay in the list, and a local row is still put
				// at the top.
				OgLog.d("设备信息解析失败: " + e.getMessage());
				addLocalDeviceRow();
				refreshDeviceList.setRefreshing(false);
				adapter = new DeviceAdapter(deviceList, this);
				recyclerViewDeviceList.setAdapter(adapter);
			}
		});

		// Runs before the response arrives, so the list shows empty until the callback installs a
		// new adapter.
		adapter = new DeviceAdapter(deviceList, this);
		recyclerViewDeviceList.setAdapter(adapter);
	}

	private void addLocalDeviceRow() {
		if (deviceList == null) deviceList = new ArrayList<>();
		String localDid = Utils.INSTANCE.getDeviceID();
		String localUid = Utils.INSTANCE.getShowUserId();
		// Always inserted at index 0 with the stored user id; a null list is created first, so
		// this works before any response.
		deviceList.add(0, new DeviceItem(R.drawable.ic_phone_device,
				getString(R.string.account_device_name, getString(R.string.dm_tv_local_device)),
				localUid, localDid, false));
	}

	//初始化用户数据
	private void initUserData() {
		//用户名
		tvUserName.setText(Utils.INSTANCE.getUsername());
		//密码隐藏
		hideOrShow(false);
		isShow = false;
		//续费/等级
		boolean isSub = mmkv.decodeBool("expire_state");
		if (!isSub) {
			tvUserLevel.setText(getString(R.string.user_lvl_expired));
			tvUserLeftTime.setText("0分钟");
			setImLevelIcon(imLevelIcon, ContextCompat.getDrawable(this, R.drawable.login_expired),
					"已过期", ContextCompat.getColor(this, R.color.defaultColor));
		} else {
			RemainingTime remainingTime = Utils.INSTANCE.calculateRemainingTime(Utils.INSTANCE.getExpireTime());
			tvUserLeftTime.setText(remainingTime.getValue() + remainingTime.getUnit());

			int vip = mmkv.decodeInt("vip_grade");
			// Only grade 1 is shown as platinum; every other value, including 0 when unset, shows
			// standard.
			if (vip == 1) {
				tvUserLevel.setText(getString(R.string.user_lvl_platinum));
				setImLevelIcon(imLevelIcon, ContextCompat.getDrawable(this, R.drawable.login_platinum),
						getString(R.string.user_lvl_platinum), ContextCompat.getColor(this, R.color.platinum));
			} else {
				tvUserLevel.setText(getString(R.string.user_lvl_standard));
				setImLevelIcon(imLevelIcon, ContextCompat.getDrawable(this, R.drawable.login_bronze),
						getString(R.string.user_lvl_standard), ContextCompat.getColor(this, R.color.dialog_button_color));
			}
		}
	}

	private void setImLevelIcon(UserProfileView imIcon,
	                            Drawable icon,
	                            String level,
	                            int color) {
		imIcon.setAccountLevelImage(icon);
		imIcon.setAccountState(level);
		imIcon.setAccountStateColor(color);
	}

	//获取密码控制显示隐藏
	private void hideOrShow(Boolean isShow) {
		if (isShow) {
			tvPasswordShow.setText(Utils.INSTANCE.getPassword());
			imPwShowHideIcon.setImageResource(R.drawable.password_show_icon);
		} else {
			tvPasswordShow.setText(getString(R.string.dm_tv_hide_password));
			imPwShowHideIcon.setImageResource(R.drawable.password_close_icon);
		}
	}

	public void showToast(String content) {
		Utils.INSTANCE.showCustomToast(this, content, 3000);
	}

	public void openHelpForIntent() {
		Utils.INSTANCE.openHelpUrl(this);
	}

	/**
	 * Reads the ec/em/d response format, unlike the code/data format used by initDeviceList; the
	 * spinner runs until the request finishes.
	 */
	public void remove(String did) {
		//打开动画的loading
		refreshDeviceList.setRefreshing(true);
		Requests.INSTANCE.removeDevice(this, did, response -> {
			try {
				OgLog.d("remove: " + response);
				JSONObject json = new JSONObject(response);
				int ec = json.optInt("ec", -1);
				if (ec == 0) {
					JSONObject data = json.optJSONObject("d");
					// force_logout equal to 1 inside d asks to leave this screen; a missing d or
					// field means no logout.
					boolean forceLogout = data != null && data.optInt("force_logout", 0) == 1;
					showToast("已移除该设备");
					if (forceLogout) {
						// 需要强制退出 → 回到 HomeShellActivity 并刷新账户
						Intent it = new Intent(this, HomeShellActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses an existing HomeShellActivity in the
						// task and drops the activities above it; refresh_account is passed as
						// true.
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						it.putExtra("refresh_account", true);
						startActivity(it);
						finish();
					} else {
						// 移除的是其他设备 → 刷新列表
						initDeviceList();
					}
				} else {
					// The spinner is stopped here because no reload follows a failure; em defaults
					// to unknown.
					refreshDeviceList.setRefreshing(false);
					showToast("移除失败：" + json.optString("em", "unknown"));
				}
			} catch (Exception e) {
				refreshDeviceList.setRefreshing(false);
				showToast("移除失败：" + e.getMessage());
				OgLog.d("移除账号报错: " + e.getMessage());
			}
		});
	}
}
