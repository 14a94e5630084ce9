package codes.tashif.paisa.ai.provider

/**
 * One provider's connection + capability description.
 *
 * @param modelsDevId the key into the models.dev catalog for this provider;
 * `null` when the provider isn't in the catalog.
 * @param followsModelsDevUrl whether the provider's base URL tracks the
 * models.dev catalog by default.
 * @param nativeOpenAi the provider speaks native OpenAI `reasoning_effort`
 * vocabulary.
 * @param custom user-managed provider with no catalog entry behind it.
 * @param baseUrlEditable whether the provider's base URL may be edited.
 */
data class AiProviderInfo(
  val id: String,
  val name: String,
  val style: ApiStyle,
  val defaultBaseUrl: String,
  val modelsDevId: String? = null,
  val nativeOpenAi: Boolean = false,
  val custom: Boolean = false,
  val baseUrlEditable: Boolean = true,
  val followsModelsDevUrl: Boolean = true,
)
