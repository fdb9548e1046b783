package kd.taxc.til.formplugin.inputtransferout.proportion;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 进项调整（转出）-比例分摊单列表插件
 **/
public class TransferOutProportionListPlugin extends AbstractListPlugin {
}
