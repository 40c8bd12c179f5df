package com.example.govori.ui.screens
