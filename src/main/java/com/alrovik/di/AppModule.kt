/*
 * Supplies app-wide objects to Hilt: user preferences, and one ApiService whose HTTP client tags
 * each request with the logged-in user's id. The service calls the sibling functions directly for
 * its own preferences and base URL, so both are resolved once, when it is first created.
 */
package com.alrovik.di

import android.content.Context
import androidx.room.Room
import com.alrovik.R
import com.alrovik.data.local.db.AppDatabase
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.data.network.ApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Not scoped, so each injection gets a new MyPreferences.
     */
    @Provides
    fun providePreferences(@ApplicationContext context: Context): MyPreferences = MyPreferences(context)

    fun provideDatabase(context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "alrovik.db").build()

    /** The server's address: the system property alrovik.base_url, else the base_url setting. */
    fun provideBaseUrl(context: Context): String =
        System.getProperty("alrovik.base_url") ?: context.getString(R.string.base_url)

    @Provides
    @Singleton
    fun provideApiService(@ApplicationContext context: Context): ApiService {
        val preferences = providePreferences(context)
        // The interceptor reads the stored user on every request, so a login or logout shows up on
        // the next call without rebuilding the client.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val user = preferences.loggedInUserDetails
            val request = chain.request().newBuilder()
            // The header is added only when a stored user has a non-null id; otherwise the request
            // goes out unchanged.
            if (user?.id != null) request.header("X-User-Id", user.id.toString())
            chain.proceed(request.build())
        }.build()
        // Retrofit rejects a base URL whose path does not end in a slash, so the configured value
        // must keep one.
        return Retrofit.Builder().baseUrl(provideBaseUrl(context)).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }
}
