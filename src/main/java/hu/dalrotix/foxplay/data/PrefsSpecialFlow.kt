package hu.dalrotix.foxplay.data
