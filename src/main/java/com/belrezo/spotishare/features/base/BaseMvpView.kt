/*
 * Empty marker that BaseActivity and BasePresenter use to bound their view type.
 */
package com.belrezo.spotishare.features.base

interface BaseMvpView
