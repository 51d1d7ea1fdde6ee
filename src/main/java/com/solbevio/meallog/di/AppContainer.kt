package com.solbevio.meallog.di

import android.content.Context
import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.core.IdGenerator
import com.solbevio.meallog.core.SystemClock
import com.solbevio.meallog.core.UuidGenerator
import com.solbevio.meallog.core.image.ImagePipeline
import com.solbevio.meallog.data.assistant.AssistantContextBuilder
import com.solbevio.meallog.data.cleanup.LegacyPhotoMover
import com.solbevio.meallog.data.cleanup.OrphanFileCleaner
import com.solbevio.meallog.data.cleanup.PhotoDirMigrator
import com.solbevio.meallog.data.demo.DemoDataSeeder
import com.solbevio.meallog.data.local.MealLogDatabase
import com.solbevio.meallog.data.repository.HttpAssistantRepository
import com.solbevio.meallog.data.repository.HttpAuthRepository
import com.solbevio.meallog.data.repository.HttpCoachRepository
import com.solbevio.meallog.data.repository.MealRepositoryImpl
import com.solbevio.meallog.data.repository.NutritionRepositoryImpl
import com.solbevio.meallog.data.repository.SocialRepositoryImpl
import com.solbevio.meallog.data.session.SessionStore
import com.solbevio.meallog.data.sync.MealUploader
import com.solbevio.meallog.data.sync.NutritionAnalyzer
import com.solbevio.meallog.domain.ai.MealAnalyst
import com.solbevio.meallog.domain.ai.MockMealAnalyst
import com.solbevio.meallog.domain.policy.MealTypeResolver
import com.solbevio.meallog.domain.repository.AssistantRepository
import com.solbevio.meallog.domain.repository.AuthRepository
import com.solbevio.meallog.domain.repository.CoachRepository
import com.solbevio.meallog.domain.repository.MealRepository
import com.solbevio.meallog.domain.repository.NutritionRepository
import com.solbevio.meallog.domain.repository.SocialRepository
import com.solbevio.meallog.domain.usecase.CaptureMeal
import com.solbevio.meallog.domain.usecase.DeleteMeal
import com.solbevio.meallog.domain.usecase.ObserveDay
import com.solbevio.meallog.domain.usecase.UpdateMeal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Everything here is built once, in declaration order, when the container is created. The account
 * key and the database are fixed at that moment, so a different sign-in needs a new container.
 */
class AppContainer(context: Context) {
    /**
     * Holds the application context so long-lived objects here don't keep an Activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob lets one failed background job fail alone without cancelling the other jobs on
     * this scope.
     */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val sessionStore = SessionStore(appContext)
    val authRepository: AuthRepository = HttpAuthRepository(sessionStore)
    // Per-account isolation: database and photo directory are keyed by the current account id.
    // An empty key is used when no account is signed in.
    private val accountKey: String = sessionStore.currentAccountId() ?: ""
    private val database = MealLogDatabase.build(appContext, sessionStore.currentAccountId())
    val clock: Clock = SystemClock
    private val idGenerator: IdGenerator = UuidGenerator
    val mealTypeResolver = MealTypeResolver()

    val mealRepository: MealRepository = MealRepositoryImpl(database.mealDao(), clock)
    val socialRepository: SocialRepository = SocialRepositoryImpl(database.socialDao(), clock, idGenerator)
    // Pass accountKey so photos land under the account's own photo directory rather than the
    // shared legacy root. PhotoDirMigrator carries legacy photos in and OrphanFileCleaner sweeps
    // stranded files in that directory.
    val imagePipeline = ImagePipeline(appContext, accountKey)
    /**
     * Shares imagePipeline, so uploads read photos from the same account directory they were saved
     * to.
     */
    val mealUploader = MealUploader(authRepository, imagePipeline)
    // Backend-backed coach over HTTP.
    val coachRepository: CoachRepository = HttpCoachRepository(sessionStore, imagePipeline)
    // Local cache of fetched nutrition.
    val nutritionRepository: NutritionRepository = NutritionRepositoryImpl(database.nutritionDao())
    // Health assistant chat over HTTP.
    val assistantRepository: AssistantRepository = HttpAssistantRepository(sessionStore)
    // Builds the assistant context from meals, nutrition, coach advice and the signed-in account.
    val assistantContextBuilder = AssistantContextBuilder(mealRepository, nutritionRepository, coachRepository, clock) {
        // Read on each call, so the assistant sees the current session rather than the one present
        // at startup.
        sessionStore.current()?.account
    }

    // Server-backed nutrition analysis, run on the application scope so the save doesn't wait
    // on the network.
    val nutritionAnalyzer = NutritionAnalyzer(
        mealRepository = mealRepository,
        coachRepository = coachRepository,
        nutritionRepository = nutritionRepository,
        scope = applicationScope,
    )

    val observeDay = ObserveDay(mealRepository)
    val captureMeal = CaptureMeal(mealRepository, mealTypeResolver, clock, idGenerator)
    val updateMeal = UpdateMeal(mealRepository, clock)
    val deleteMeal = DeleteMeal(mealRepository, clock)
    val mealAnalyst: MealAnalyst = MockMealAnalyst(clock, idGenerator)
    val demoSeeder = DemoDataSeeder(
        context = appContext,
        imagePipeline = imagePipeline,
        captureMeal = captureMeal,
        updateMeal = updateMeal,
        mealUploader = mealUploader,
        observeDay = observeDay,
        // Stamp demo meals with the current account.
        accountKey = sessionStore.currentAccountId(),
    )

    /**
     * Must use the same accountKey as imagePipeline, or the migrator would move legacy photos into
     * a directory the pipeline never reads.
     */
    internal val photoMigrator: PhotoDirMigrator = run {
        val legacyRoot = ImagePipeline.legacyPhotoRoot(appContext)
        val photoDir = ImagePipeline.photoDirOf(appContext, accountKey)
        PhotoDirMigrator(LegacyPhotoMover(legacyRoot, photoDir), database.mealDao(), accountKey)
    }
    /**
     * Sweeps the same directory imagePipeline writes to, checking files against this account's
     * meal records.
     */
    val orphanCleaner: OrphanFileCleaner = OrphanFileCleaner(
        photoRoot = ImagePipeline.photoDirOf(appContext, accountKey),
        accountId = accountKey,
        dao = database.mealDao(),
    )

}
