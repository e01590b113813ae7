package com.syrirex.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** Every view model, made by its definition object. */
val viewModelModule = module {
    viewModel(definition = AboutViewModelDefinition)
    viewModel(definition = BannerViewModelFactory)
    viewModel(definition = BindDeviceViewModelDefinition)
    viewModel(definition = BindPhoneViewModelFactory)
    viewModel(definition = ChartViewPadModelDefinition)
    viewModel(definition = CheckLatestProfileReportViewModelDefinition)
    viewModel(definition = EnrollProfileViewModelDefinition)
    viewModel(definition = HomeViewModelFactory)
    viewModel(definition = KrainingVideoViewModelFactory)
    viewModel(definition = LoginViewModelDefinition)
    viewModel(definition = PhoneLoginViewModelFactory)
    viewModel(definition = ProfileCardViewModelDefinition)
    viewModel(definition = ProfileCardViewPadModelDefinition)
    viewModel(definition = ProfileGalleryViewModelDefinition)
    viewModel(definition = ProfileViewModelFactory)
    viewModel(definition = PushMsgViewModelFactory)
    viewModel(definition = RegisterViewModelDefinition)
    viewModel(definition = ResetPasswordViewModelDefinition)
    viewModel(definition = SettingsHomeViewModelDefinition)
    viewModel(definition = ShareQRViewModelDefinition)
    viewModel(definition = SimpleProfileListViewModelDefinition)
    viewModel(definition = SplashViewModelFactory)
    viewModel(definition = UpdateViewModelFactory)
    viewModel(definition = UserInfoViewModelDefinition)
    viewModel(definition = V0ProfileDetailsViewModelDefinition)
    viewModel(definition = V1ProfileDetailsViewModelDefinition)
    viewModel(definition = VTHistoryViewModelDefinition)
    viewModel(definition = VTStep5ViewModelFactory)
    viewModel(definition = VTStep6GameViewModelFactory)
    viewModel(definition = VTStepsViewModelFactory)
    viewModel(definition = WXEntryViewModelDefinition)
}

val koinModules = listOf(storageModule, userModule, repoModule, networkModule, viewModelModule)
