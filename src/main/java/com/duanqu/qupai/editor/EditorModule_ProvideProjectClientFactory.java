/*
 * Dagger Factory that builds the editor's ProjectClient through EditorModule. Each get call pulls
 * a fresh value from all five providers and passes them to module.provideProjectClient. It rejects
 * a null result, because the provides method is not marked @Nullable. The static create method is
 * the entry point that builds the factory from a module and its providers.
 */
package com.duanqu.qupai.editor;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.ProjectConnection;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditorModule_ProvideProjectClientFactory implements Factory<ProjectClient> {
	private final EditorModule module;
	private final Provider<VideoEditFragment2> fragmentProvider;
	private final Provider<ProjectConnection> connProvider;
	private final Provider<AssetRepository> repoProvider;
	private final Provider<ObjectMapper> mapperProvider;
	private final Provider<VideoSessionCreateInfo> infoProvider;

	public EditorModule_ProvideProjectClientFactory(EditorModule module, Provider<VideoEditFragment2> fragmentProvider,
			Provider<ProjectConnection> connProvider, Provider<AssetRepository> repoProvider,
			Provider<ObjectMapper> mapperProvider, Provider<VideoSessionCreateInfo> infoProvider) {
		// The assert checks run only when Java assertions are enabled; otherwise a null argument
		// is stored and fails later, in get.
		assert module != null;
		this.module = module;
		assert fragmentProvider != null;
		this.fragmentProvider = fragmentProvider;
		assert connProvider != null;
		this.connProvider = connProvider;
		assert repoProvider != null;
		this.repoProvider = repoProvider;
		assert mapperProvider != null;
		this.mapperProvider = mapperProvider;
		assert infoProvider != null;
		this.infoProvider = infoProvider;
	}

	@Override
	public ProjectClient get() {
		// Providers are asked on every call, so whether the fragment, connection, repository,
		// mapper and session info are shared depends on how each provider is scoped.
		ProjectClient provided = module.provideProjectClient(fragmentProvider.get(), connProvider.get(), repoProvider.get(), mapperProvider.get(), infoProvider.get());
		if (provided == null) {
			// Fails fast here instead of handing a null ProjectClient to the object being
			// injected.
			throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
		}
		return provided;
	}

	public static Factory<ProjectClient> create(EditorModule module, Provider<VideoEditFragment2> fragmentProvider,
			Provider<ProjectConnection> connProvider, Provider<AssetRepository> repoProvider,
			Provider<ObjectMapper> mapperProvider, Provider<VideoSessionCreateInfo> infoProvider) {
		return new EditorModule_ProvideProjectClientFactory(module, fragmentProvider, connProvider, repoProvider, mapperProvider, infoProvider);
	}
}
