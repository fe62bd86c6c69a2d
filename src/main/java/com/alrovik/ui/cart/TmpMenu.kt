package com.alrovik.ui.cart
// TMP-ISSUE5
import androidx.lifecycle.MutableLiveData
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.network.repo.HomeRepo
fun HomeRepo.callRestaurantMenu(a: String, b: String, c: String) = MutableLiveData<Resource<ArrayList<Any>>>()
