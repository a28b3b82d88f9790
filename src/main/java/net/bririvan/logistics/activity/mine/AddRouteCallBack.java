/*
 * Handles the server reply to adding a route for an AddRouteActivity. On status 1 it builds a
 * PathModel from the returned id, the activity's chosen cities, its price and time fields and the
 * company id. It then stores the path through the activity's DbUtils, broadcasts
 * "changeCompanyInfo" and closes the activity; any other status shows the server's message. The
 * activity's loading dialog is shown and dismissed around the request.
 */
package net.bririvan.logistics.activity.mine;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import net.bririvan.logistics.R;
import net.bririvan.logistics.model.CompanyInfoModel;
import net.bririvan.logistics.model.PathModel;
import net.bririvan.logistics.utils.CommonUtil;
import net.bririvan.logistics.utils.RequestCallBack;

class AddRouteCallBack extends RequestCallBack<String> {
final AddRouteActivity activity;
final CompanyInfoModel companyInfo;

AddRouteCallBack(AddRouteActivity activity, CompanyInfoModel model) {
	this.activity=activity;
	companyInfo=model;
}
			
			@Override
			public void onSuccess(String result) {
				JSONObject jo = JSONObject.parseObject(result) ;
				if (1 == jo.getIntValue("status")) {
					JSONObject djo = jo.getJSONObject("data");
					CommonUtil.showToast(activity, activity.getResources().getString(R.string.tianjialuxianchenggong_tips));
					
					PathModel path = new PathModel(); //线路对象
					// rela_id from the response becomes the path id, so the local record carries
					// the server's id.
					path.setPathId(djo.getIntValue("rela_id"));
					path.setFrom(activity.getFromCityName());
					path.setTo(activity.getToCityName());
					path.setCompanyId(companyInfo.getCompanyId());
					path.setTime(activity.getTimeEt().getText().toString());
					path.setPrice(activity.getMoneyEt().getText().toString());
					
					activity.getDb().save(path);
					
					Intent mIntent = new Intent("changeCompanyInfo");
					activity.sendBroadcast(mIntent);
					
					activity.finish();
				}else {
					CommonUtil.showAlert(activity, jo.getString("message"));
				}
			}

		
			@Override
			public void onStarted() {
				activity.getLoadDialog().show();
			}

			@Override
			public void onFinished() {
				activity.getLoadDialog().dismiss();
			}
			
			@Override
			public void onError(Throwable ex, boolean isHttpError) {
				CommonUtil.showToast(activity, activity.getResources().getString(R.string.wangluolianjieyichang_tips));
			}
		}
