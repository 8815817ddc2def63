package com.zendavio.smasbaseuserapp.activities

private const val MENU_ITEM_EMPTY = 100
private const val MENU_GROUP_PROFILE = 200
private const val MENU_PROFILE = 201
private const val MENU_LOGIN = 202
private const val MENU_REGISTER = 203
private const val MENU_MY_RENTALS = 204
private const val MENU_GROUP_SERVICE = 300
/**
 * Service item ids are offsets from the group id, so changing MENU_GROUP_SERVICE moves all of
 * them.
 */
private const val MENU_SERVICE_FAQ = MENU_GROUP_SERVICE + 2
private const val MENU_SERVICE_IMPRINT = MENU_GROUP_SERVICE + 3
private const val MENU_SHARE_REFERRAL_CODE = MENU_GROUP_SERVICE + 4
private const val MENU_GROUP_LOGOUT = 500
private const val MENU_LOGOUT = 501
private const val CONFIGURATION_KEY = "configuration"
/**
 * Login and register results are told apart by these two codes.
 */
private const val REQUEST_CODE_LOGIN = 123
private const val REQUEST_CODE_REGISTER = 124
