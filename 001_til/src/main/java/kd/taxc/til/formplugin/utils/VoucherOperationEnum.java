/*
 * Lists the four voucher operation keys used by the voucher utilities, with getKeys giving them as
 * a set of strings.
 */
package kd.taxc.til.formplugin.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * 凭证操作
 *
 */
public enum VoucherOperationEnum {
	/**
	 * 生成凭证
	 */
	GENERATE_VOUCHER("generatevoucher"),

	/**
	 * 删除凭证
	 */
	DELETE_VOUCHER("deletevoucher"),

	/**
	 * 凭证预览
	 */
	PREVIEW_VOUCHER("previewvoucher"),

	/**
	 * 联查凭证
	 */
	TRACE_VOUCHER("tracevoucher");

	private static final Set<String> keys = new HashSet(4);

	/**
	 * Adds all four keys on every call; repeated calls leave the set at four entries because
	 * duplicates are ignored, and the same set instance is returned each time.
	 */
	public static Set<String> getKeys() {
		for (VoucherOperationEnum voucherOperationEnum : values()) {
			keys.add(voucherOperationEnum.getOperationKey());
		}
		return keys;
	}

	private String operationKey;

	public String getOperationKey() {
		return operationKey;
	}

	private VoucherOperationEnum(String operationKey) {
		this.operationKey = operationKey;
	}

}
