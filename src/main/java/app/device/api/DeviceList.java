/*
 * Holds device entries of the external video library's detail-list type, starting as an empty
 * list.
 */
package app.device.api;

import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.ArrayList;
import java.util.List;

// 设备列表
public class DeviceList {
    public List<DeviceDetailListData.ResponseData.DeviceListBean> devices = new ArrayList<>();
}
