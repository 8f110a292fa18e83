package com.ralvelix.shop.model;

/**
 * A coupon as the rules pop-up (CouponUseRule) shows it: the same fields as MyCouponSingle.
 */
public class CouponSingle extends MyCouponSingle {
}
