/*
 * Empty marker for presenters, generic in the view type they serve.
 */
package com.belrezo.spotishare.features.base

interface BasePresenter<V : BaseMvpView>
