package com.example.govori.messenger
