/*
 * Supplies ProfileGalleryViewModel to Koin. Invoking the object with a scope resolves the
 * unqualified ProfileRepo from that scope and hands it to the constructor, ignoring the definition
 * parameters.
 */
package com.syrirex.di

import com.syrirex.repo.ProfileRepo
import com.syrirex.ui.mobile.fragments.report.gallery.ProfileGalleryViewModel
import org.koin.core.scope.Scope
import org.koin.core.parameter.DefinitionParameters

internal object ProfileGalleryViewModelDefinition :
    Function2<Scope, DefinitionParameters, ProfileGalleryViewModel> {
    override fun invoke(definitionContext: Scope, parameters: DefinitionParameters): ProfileGalleryViewModel =
        ProfileGalleryViewModel(
            profileRepo = definitionContext.get(ProfileRepo::class, null, null)
        )
}
